/*
 * Pairs a status string with optional AssignmentMineData and an optional message, both null by
 * default.
 */
package com.example.edulearn.data.network

data class AssignmentMineResponse(
    val status: String,
    val data: AssignmentMineData? = null,
    val message: String? = null
)
