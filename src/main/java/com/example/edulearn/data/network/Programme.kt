/*
 * Describes one learning programme received over the network, with an optional diploma attached.
 */
package com.example.edulearn.data.network

import com.google.gson.JsonElement

/**
 * Property names keep the payload's snake_case keys, and metadata stays an unparsed Gson tree.
 */
data class Programme(
    val programme_id: String,
    val schema_version: Int = 2,
    val title: String?,
    val description: String?,
    val audience: String = "all",
    val mode: String = "linear",
    val track_ids: List<String> = emptyList(),
    val modular_required_count: Int? = null,
    val prerequisites: List<String> = emptyList(),
    val capstone_track_id: String? = null,
    val diploma: ProgrammeDiploma? = null,
    val metadata: JsonElement? = null
)
