/*
 * Wraps a profile reply: a status string with optional data or message.
 */
package com.example.edulearn.data.network

data class ApproachProfileResponse(
    val status: String,
    val data: ApproachProfile? = null,
    val message: String? = null,
)
