/*
 * Carries a required plan_id and an optional topic_id that defaults to null.
 */
package com.example.edulearn.data.network

data class CatchUpAdvanceRequest(
    val plan_id: Long,
    val topic_id: String? = null
)
