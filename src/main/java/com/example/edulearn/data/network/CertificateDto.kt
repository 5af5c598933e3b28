package com.example.edulearn.data.network

/** A certificate as returned by the backend. */
data class CertificateDto(
    val code: String,
    val studentId: String,
    val firstName: String,
    val trackName: String,
    val certificateType: String = "track",
    val programmeId: String? = null,
    val ageBand: String? = null,
    val classYear: Int,
    val mastery: Double? = null,
    val issuedAtEpochSec: Long? = null,
    val revoked: Boolean = false,
    val verifyUrl: String? = null
)
