/*
 * Pairs a status string with optional next-lesson data and message.
 */
package com.example.edulearn.data.network

data class CurriculumNextResponse(
    val status: String,
    val data: CurriculumNextData? = null,
    val message: String? = null,
)
