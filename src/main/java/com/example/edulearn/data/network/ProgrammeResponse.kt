package com.example.edulearn.data.network

/** Response wrapper for a single programme. */
data class ProgrammeResponse(
    val status: String,
    val data: Programme? = null,
    val message: String? = null
)
