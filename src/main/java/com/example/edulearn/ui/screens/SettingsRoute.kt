/*
 * Shows the settings screen with the view model and four navigation callbacks. Back pops the
 * stack, privacy and passport push their routes, and enrolment clears the stack.
 */
package com.example.edulearn.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.edulearn.ui.viewmodels.EduViewModel

class SettingsRoute(
    private val viewModel: EduViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val onPrivacy = remember(navController) { { navController.navigate("privacy") } }
        val onPassport = remember(navController) { { navController.navigate("passport") } }
        // Popping home inclusively removes home and every entry above it, so back from enrolment
        // can't reach home or settings.
        val onEnrolment = remember(navController) {
            { navController.navigate("enrolment") { popUpTo("home") { inclusive = true } } }
        }
        SettingsScreen(viewModel, onBack, onPrivacy, onPassport, onEnrolment)
    }
}
