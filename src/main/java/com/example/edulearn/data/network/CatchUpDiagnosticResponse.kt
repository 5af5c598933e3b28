/*
 * Reports a diagnostic's status, optional target details and probes, which default to an empty
 * list.
 */
package com.example.edulearn.data.network

data class CatchUpDiagnosticResponse(
    val status: String,
    val subject: String? = null,
    val target_topic_id: String? = null,
    val target_title: String? = null,
    val probes: List<CatchUpProbe> = emptyList(),
    val message: String? = null
)
