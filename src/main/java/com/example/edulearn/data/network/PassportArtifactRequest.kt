package com.example.edulearn.data.network

/**
 * Request body for uploading a passport artifact.
 */
data class PassportArtifactRequest(
    val artifactId: String,
    val lessonId: String? = null,
    val title: String? = null,
    val content: String? = null,
)
