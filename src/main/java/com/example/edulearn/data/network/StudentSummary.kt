/*
 * Carries one device's progress summary: lesson and answer counts, accuracy, streaks, activity,
 * active tracks and generation time.
 */
package com.example.edulearn.data.network

/**
 * Only accuracy and lastActivityEpochSec may be null.
 */
data class StudentSummary(
    val deviceId: String,
    val lessonsCompleted: Int,
    val lessonsStarted: Int,
    val correctTotal: Int,
    val attemptedTotal: Int,
    val accuracy: Double?,
    val streakDays: Int,
    val daysActive: Int,
    val lastActivityEpochSec: Long?,
    val activeTracks: List<ActiveTrack>,
    val generatedAt: Long,
)
