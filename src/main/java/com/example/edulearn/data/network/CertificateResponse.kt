/*
 * Wraps a certificate reply: a status string, with an optional certificate and message.
 */
package com.example.edulearn.data.network

data class CertificateResponse(
    val status: String,
    val data: CertificateDto? = null,
    val message: String? = null
)
