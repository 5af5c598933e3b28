/*
 * Holds a status string plus an optional AssignmentResultDto and message, each defaulting to null.
 */
package com.example.edulearn.data.network

data class AssignmentSubmitResponse(
    val status: String,
    val data: AssignmentResultDto? = null,
    val message: String? = null
)
