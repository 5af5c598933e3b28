package com.example.edulearn.data.network

/**
 * A topic within a subject. `has_probe` tells whether a diagnostic probe
 * exists for this topic; the probe itself is not part of this model.
 */
data class CatchUpTopic(
    val topic_id: String,
    val title: String,
    val prerequisite_topic_ids: List<String> = emptyList(),
    val aliases: List<String> = emptyList(),
    val level_tags: List<String> = emptyList(),
    val difficulty: Int? = null,
    val skills_taught: List<String> = emptyList(),
    val has_probe: Boolean = false
)
