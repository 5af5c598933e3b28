/*
 * Hosts the math screen inside navigation, forwarding the view model and speech callback and
 * popping the back stack on back.
 */
package com.example.edulearn.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.example.edulearn.ui.viewmodels.EduViewModel

@Composable
fun MathContent(
  viewModel: EduViewModel,
  navController: NavHostController,
  speakText: (String) -> Unit
) {
    // Explicit Unit discards popBackStack's Boolean result; remembered per controller so
    // recompositions reuse the same lambda.
    val onBackClick = remember(navController) { { navController.popBackStack(); Unit } }
    MathScreen(
        viewModel = viewModel,
        onBack = onBackClick,
        speakText = speakText
    )
}
