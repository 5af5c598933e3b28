/*
 * Sends one device's mastery state for a lesson, with isMastered as a Boolean.
 */
package com.example.edulearn.data.network

data class ProgressRequest(
    val deviceId: String,
    val lessonType: String,
    val lessonId: Int,
    val isMastered: Boolean
)
