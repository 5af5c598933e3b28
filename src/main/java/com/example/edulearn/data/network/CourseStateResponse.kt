package com.example.edulearn.data.network

/** Response wrapper for a course's sequence state. */
data class CourseStateResponse(
    val status: String,
    val data: CourseStateDto? = null,
    val message: String? = null
)
