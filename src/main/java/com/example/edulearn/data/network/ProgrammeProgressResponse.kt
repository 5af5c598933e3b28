package com.example.edulearn.data.network

/** Response wrapper for a programme's progress. */
data class ProgrammeProgressResponse(
    val status: String,
    val data: ProgrammeProgress? = null,
    val message: String? = null
)
