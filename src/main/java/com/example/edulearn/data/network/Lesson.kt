/*
 * Describes one lesson as received over the network; content and examples are kept as untyped Gson
 * JsonElement trees, so callers must inspect their structure themselves.
 */
package com.example.edulearn.data.network

import com.google.gson.JsonElement

/**
 * Snake_case property names match the JSON keys, so the parser can map fields by name without
 * annotations.
 */
data class Lesson(
    val id: String,
    val order: Int,
    val title: String,
    val block: String?,
    val lesson_type: String?,
    val estimated_minutes: Int?,
    val tutor_intro_template: String?,
    val content: JsonElement?,
    val activities: List<Activity>?,
    val examples: JsonElement?,
    val mastery: Mastery?,
    val completion_message_template: String?,
    val lumi_triggers: Map<String, String>?,
    val proof_task: Activity?,
    val skills_taught: List<String>?,
    val revisit_on_fail: String?,
    val mastery_threshold: Double?,
)
