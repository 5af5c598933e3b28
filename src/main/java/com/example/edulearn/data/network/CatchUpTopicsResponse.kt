/*
 * Wraps a status with a topic list; subject, pack id and family default to null, and the list
 * defaults to empty.
 */
package com.example.edulearn.data.network

data class CatchUpTopicsResponse(
    val status: String,
    val subject: String? = null,
    val pack_id: String? = null,
    val family: String? = null,
    val data: List<CatchUpTopic> = emptyList()
)
