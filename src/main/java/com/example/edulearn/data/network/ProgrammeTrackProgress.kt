/*
 * Records one programme track's lesson counts, completion, and its capstone and published flags.
 */
package com.example.edulearn.data.network

data class ProgrammeTrackProgress(
    val packId: String,
    val isCapstone: Boolean = false,
    val published: Boolean = true,
    val lessonCount: Int = 0,
    val lessonsCompleted: Int = 0,
    val complete: Boolean = false
)
