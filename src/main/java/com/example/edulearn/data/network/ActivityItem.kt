/*
 * Holds one activity's content as plain nullable values: audio references, expected text with a
 * speech threshold, word timings in milliseconds, and answer choices.
 */
package com.example.edulearn.data.network

/**
 * The first eleven parameters have no defaults, so every constructor call must pass each of them,
 * even if only as null.
 */
data class ActivityItem(
    val label: String?,
    val letter: String?,
    val audio: String?,
    val sound_audio: String?,
    val completion_audio: String?,
    val prompt_audio: String?,
    val expected_text: String?,
    val stt_threshold: Double?,
    val tts_hint: String?,
    val text: String?,
    val word_timings_ms: List<Int>?,
    // Optional fields, null when absent
    val id: String? = null,
    val prompt: String? = null,
    val kind: String? = null,
    val accepts: List<String>? = null,
    val accepts_keywords: List<String>? = null,
    val options: List<String>? = null,
    val correct_any: List<String>? = null,
    val correct: String? = null,
    val llm_rubric: List<String>? = null
)
