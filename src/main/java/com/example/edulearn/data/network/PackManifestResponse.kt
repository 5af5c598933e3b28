/*
 * Wraps a status with a count and summary list, both defaulting when absent.
 */
package com.example.edulearn.data.network

data class PackManifestResponse(
    val status: String,
    val count: Int = 0,
    val data: List<PackSummary> = emptyList()
)
