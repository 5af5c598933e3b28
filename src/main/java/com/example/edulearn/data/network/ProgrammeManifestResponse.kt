/*
 * Wraps a manifest reply: a status, a count and programme summaries.
 */
package com.example.edulearn.data.network

data class ProgrammeManifestResponse(
    val status: String,
    val count: Int = 0,
    val data: List<ProgrammeSummary> = emptyList()
)
