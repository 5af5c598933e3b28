/*
 * Hosts the OCR screen, which needs no view model, forwarding speech and back navigation.
 */
package com.example.edulearn.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

@Composable
fun OcrContent(
  navController: NavHostController,
  speakText: (String) -> Unit
) {
    // Returns Unit rather than popBackStack's Boolean, remembered per controller instance.
    val onBackClick = remember(navController) { { navController.popBackStack(); Unit } }
    OcrScreen(
        onBackClick = onBackClick,
        speakText = speakText
    )
}
