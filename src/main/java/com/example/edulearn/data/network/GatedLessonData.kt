package com.example.edulearn.data.network

/**
 * A gated subject pack together with one of its lessons.
 */
data class GatedLessonData(
    val pack: Pack? = null,
    val lesson: Lesson? = null,
    val language: String? = null,
)
