/*
 * Feedback with an optional summary and lists of strengths and improvements, each empty by
 * default.
 */
package com.example.edulearn.data.network

data class AssignmentFeedbackDto(
    val summary: String? = null,
    val strengths: List<String> = emptyList(),
    val improve: List<String> = emptyList()
)
