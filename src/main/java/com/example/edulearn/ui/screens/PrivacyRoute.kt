/*
 * Shows the privacy screen with a single back callback that pops the navigation stack.
 */
package com.example.edulearn.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PrivacyRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on the controller, so recomposition reuses one lambda until the controller
        // changes.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        PrivacyScreen(onBack)
    }
}
