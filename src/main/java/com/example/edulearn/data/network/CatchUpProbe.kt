/*
 * Holds one question for a topic; options default to empty, and hint may be null.
 */
package com.example.edulearn.data.network

data class CatchUpProbe(
    val topic_id: String,
    val title: String,
    val prompt: String,
    val options: List<String> = emptyList(),
    val hint: String? = null
)
