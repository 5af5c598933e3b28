/*
 * Pairs a status string with optional AssignmentNextData and an optional message, each null by
 * default.
 */
package com.example.edulearn.data.network

data class AssignmentNextResponse(
    val status: String,
    val data: AssignmentNextData? = null,
    val message: String? = null
)
