/*
 * Asks for a diagnostic in a subject; both target fields may be left null.
 */
package com.example.edulearn.data.network

data class CatchUpDiagnosticRequest(
    val subject: String,
    val target_topic_id: String? = null,
    val target_text: String? = null
)
