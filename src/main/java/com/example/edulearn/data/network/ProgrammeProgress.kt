/*
 * Reports one device's progress through one programme, with track and lesson counts, per-track
 * detail, capstone progress and diploma flags.
 */
package com.example.edulearn.data.network

data class ProgrammeProgress(
    val programmeId: String,
    val deviceId: String,
    val ready: Boolean = false,
    val totalTracks: Int = 0,
    val tracksComplete: Int = 0,
    val totalLessons: Int = 0,
    val lessonsCompleted: Int = 0,
    val capstone: ProgrammeTrackProgress? = null,
    val capstoneComplete: Boolean = false,
    val diplomaEarned: Boolean = false,
    val tracks: List<ProgrammeTrackProgress> = emptyList(),
    val generatedAt: Long = 0
)
