package com.example.edulearn.data.network

/** Summary of a programme. */
data class ProgrammeSummary(
    val programme_id: String,
    val schema_version: Int = 2,
    val title: String?,
    val description: String?,
    val audience: String = "all",
    val mode: String = "linear",
    val track_count: Int = 0,
    val modular_required_count: Int? = null,
    val prerequisites: List<String> = emptyList(),
    val capstone_track_id: String? = null,
    val diploma_title: String? = null,
    val ready: Boolean = false
)
