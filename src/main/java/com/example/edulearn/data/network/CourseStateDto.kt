package com.example.edulearn.data.network

/**
 * A learner's per-course sequence state.
 */
data class CourseStateDto(
    val course: String? = null,
    val tracks: List<String> = emptyList(),
    val currentIdx: Int = 0,
    val done: Map<String, Int> = emptyMap(),
    val mode: String = "linear",
    val requiredCount: Int? = null
)
