/*
 * Renders the library list destination and wires its back and open-book callbacks to the
 * navigation controller.
 */
package com.example.edulearn.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.edulearn.ui.viewmodels.EduViewModel

class AppNavigationLibrary(
    private val viewModel: EduViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Opening a book pushes "library/<slug>" above the list, so back from the reader returns
        // here.
        LibraryScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onNavigateReader = { slug ->
                navController.navigate("library/$slug")
            }
        )
    }
}
