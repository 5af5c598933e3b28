package com.example.edulearn.data.network

/**
 * Response envelope carrying a list of catch-up plans.
 */
data class CatchUpPlansResponse(
    val status: String,
    val count: Int = 0,
    val data: List<CatchUpPlan> = emptyList(),
)
