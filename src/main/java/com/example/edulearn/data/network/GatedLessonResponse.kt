/*
 * Holds a gated lesson reply: status, optional lesson data, message and a locked flag defaulting
 * to false.
 */
package com.example.edulearn.data.network

data class GatedLessonResponse(
    val status: String,
    val data: GatedLessonData? = null,
    val message: String? = null,
    val locked: Boolean = false,
)
