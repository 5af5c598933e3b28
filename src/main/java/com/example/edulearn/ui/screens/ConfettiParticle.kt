package com.example.edulearn.ui.screens

import androidx.compose.ui.graphics.Color

// One confetti particle.
internal data class ConfettiParticle(
    val xFrac: Float,
    val size: Float,
    val color: Color,
    val speed: Float,
    val phase: Float,
    val swayAmp: Float,
    val swayFreq: Float,
)
