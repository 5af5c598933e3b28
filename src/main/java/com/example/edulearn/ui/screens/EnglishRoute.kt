/*
 * Hosts the English screen inside navigation, passing the view model and speech callback through
 * and popping the back stack when back is pressed.
 */
package com.example.edulearn.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.example.edulearn.ui.viewmodels.EduViewModel

@Composable
fun EnglishContent(
  viewModel: EduViewModel,
  navController: NavHostController,
  speakText: (String) -> Unit
) {
    // The trailing Unit makes the lambda return Unit instead of popBackStack's Boolean, and
    // remember keeps one instance per controller.
    val onBackClick = remember(navController) { { navController.popBackStack(); Unit } }
    EnglishScreen(
        viewModel = viewModel,
        onBackClick = onBackClick,
        speakText = speakText
    )
}
