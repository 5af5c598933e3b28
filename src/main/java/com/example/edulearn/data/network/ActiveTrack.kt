package com.example.edulearn.data.network

/**
 * One in-progress pack: its id, the furthest-reached lesson, how many lessons
 * have been completed, the epoch-seconds timestamp of the most recent
 * activity, and an optional average accuracy.
 */
data class ActiveTrack(
    val packId: String,
    val lastLessonOrder: Int,
    val lessonsCompleted: Int,
    val lastActivityEpochSec: Long,
    val averageAccuracy: Double?,
)
