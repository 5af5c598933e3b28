/*
 * Connects the assignments destination to AssignmentsScreen. It passes the screen the shared view
 * model and a back action that pops the navigation stack.
 */
package com.example.edulearn.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.edulearn.ui.viewmodels.EduViewModel

/**
 * Holds the view model and controller, so the nav graph can call the route like a composable.
 */
internal class AssignmentsRoute(
    private val viewModel: EduViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Makes the animation scope the receiver while the screen is composed.
        with(scope) {
            AssignmentsScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() }
            )
        }
    }
}
