package com.example.edulearn.data.network

/** One student record in a response envelope. */
data class StudentResponse(
    val status: String,
    val data: StudentDto? = null,
    val message: String? = null,
)
