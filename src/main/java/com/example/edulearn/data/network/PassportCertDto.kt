package com.example.edulearn.data.network

/**
 * Wire DTO for a single passport certificate row.
 *
 * [verifyUrl] is the server's verify URL for the certificate.
 */
data class PassportCertDto(
    val code: String,
    val name: String? = null,
    val certificateType: String = "track",
    val programmeId: String? = null,
    val classYear: Int? = null,
    val mastery: Double? = null,
    val issuedAtEpochSec: Long? = null,
    val verifyUrl: String? = null,
)
