/*
 * Stores one lesson's practice record, with isMastered held as an Int.
 */
package com.example.edulearn.data.network

data class ProgressEntry(
    val lessonType: String,
    val lessonId: Int,
    val isMastered: Int,
    val practiceCount: Int,
    val lastPracticed: Long
)
