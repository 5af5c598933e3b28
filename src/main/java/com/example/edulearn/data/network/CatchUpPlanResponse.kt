package com.example.edulearn.data.network

/**
 * Response envelope carrying a single catch-up plan.
 */
data class CatchUpPlanResponse(
    val status: String,
    val data: CatchUpPlan? = null,
    val message: String? = null,
)
