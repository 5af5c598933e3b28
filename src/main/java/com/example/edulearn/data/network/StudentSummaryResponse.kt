package com.example.edulearn.data.network

/** Envelope holding a status and an optional student summary. */
data class StudentSummaryResponse(
    val status: String,
    val data: StudentSummary? = null,
)
