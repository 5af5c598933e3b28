/*
 * Pairs a status string with an optional advance result or message.
 */
package com.example.edulearn.data.network

data class CatchUpAdvanceResponse(
    val status: String,
    val data: CatchUpAdvanceResult? = null,
    val message: String? = null
)
