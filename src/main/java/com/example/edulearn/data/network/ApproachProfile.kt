/*
 * One device's approach scores keyed by name, plus a ranked list.
 */
package com.example.edulearn.data.network

data class ApproachProfile(
    val device_id: String,
    val profile: Map<String, ApproachScore> = emptyMap(),
    val ranked: List<RankedApproach> = emptyList(),
)
