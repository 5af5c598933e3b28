/*
 * An update body with an optional full profile and optional per-key numeric deltas.
 */
package com.example.edulearn.data.network

data class ApproachProfileUpdateRequest(
    val profile: Map<String, ApproachScore>? = null,
    val deltas: Map<String, Double>? = null,
)
