package com.example.edulearn.data.network

/** Request body for issuing a certificate to a student. */
data class CertificateIssueRequest(
    val studentId: String,
    val firstName: String,
    val trackName: String,
    val ageBand: String? = null,
    val classYear: Int? = null,
    val mastery: Double? = null,
    val certificateType: String? = null,
    val programmeId: String? = null
)
