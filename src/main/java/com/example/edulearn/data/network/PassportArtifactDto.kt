package com.example.edulearn.data.network

/**
 * Wire DTO for a single passport artifact row.
 */
data class PassportArtifactDto(
    val id: Long,
    val artifactId: String,
    val lessonId: String? = null,
    val title: String? = null,
    val contentLength: Int = 0,
    val createdAtEpochSec: Long? = null,
)
