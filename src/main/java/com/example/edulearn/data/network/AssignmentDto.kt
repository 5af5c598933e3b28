/*
 * Describes one assignment, where slug, title and prompt are required and every other field
 * defaults to null, an empty rubric or zero.
 */
package com.example.edulearn.data.network

data class AssignmentDto(
    val slug: String,
    val title: String,
    val band: String? = null,
    val skill: String? = null,
    val prompt: String,
    val rubric: List<String> = emptyList(),
    val minWords: Int = 0,
    val ord: Int = 0
)
