/*
 * Holds a plan id and position; next_topic_id may be null, and complete defaults to false.
 */
package com.example.edulearn.data.network

data class CatchUpAdvanceResult(
    val plan_id: Long,
    val position: Int,
    val next_topic_id: String? = null,
    val complete: Boolean = false
)
