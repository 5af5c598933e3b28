/*
 * Pairs a status string with an optional topic match or message.
 */
package com.example.edulearn.data.network

data class CatchUpMatchResponse(
    val status: String,
    val match: CatchUpTopicMatch? = null,
    val message: String? = null
)
