package com.example.edulearn.ui.theme

import androidx.compose.ui.graphics.Color

/** The app's palette, shared by the screens. */
object FgeColors {
    val brand = Color(0xFF1B3A8A)
    val brandDark = Color(0xFF0E1F4D)
    val brandAccent = Color(0xFFFFB300)
    val goodGreen = Color(0xFF2E7D32)
    val softBg = Color(0xFFF6F7FB)
    val Gold = Color(0xFFFFB300)
}
