/*
 * Describes one subject with its pack id; title, language and level may be null, and the topic
 * count and family list default to zero and empty.
 */
package com.example.edulearn.data.network

data class CatchUpSubject(
    val subject: String,
    val pack_id: String,
    val title: String?,
    val language: String?,
    val level: String?,
    val topic_count: Int = 0,
    val curriculum_families: List<CatchUpFamilySummary> = emptyList()
)
