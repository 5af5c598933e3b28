/*
 * Holds a score, a passed flag and a createdAt value, plus optional assignment, assessedBy and
 * feedback, defaulting to zero, false or null.
 */
package com.example.edulearn.data.network

data class AssignmentResultDto(
    val assignment: String? = null,
    val score: Int = 0,
    val passed: Boolean = false,
    val assessedBy: String? = null,
    val createdAt: Long = 0,
    val feedback: AssignmentFeedbackDto? = null
)
