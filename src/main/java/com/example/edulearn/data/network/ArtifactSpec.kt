/*
 * Lists an artifact's required field names and constraint strings; either may be null.
 */
package com.example.edulearn.data.network

data class ArtifactSpec(
    val required_fields: List<String>? = null,
    val constraints: List<String>? = null,
)
