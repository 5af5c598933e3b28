package com.example.edulearn.services

import java.util.Locale

/** TTS voice profile for a virtual tutor. */
data class TutorVoice(
    val tutorId: String,
    val displayName: String,
    val locale: Locale,
    val gender: Gender,
    val pitch: Float,
    val rate: Float,
)
