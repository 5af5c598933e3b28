/*
 * Renders a single library book, taking its slug from the arguments of the navigation entry.
 */
package com.example.edulearn.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.edulearn.ui.viewmodels.EduViewModel

class AppNavigationLibraryReader(
    private val viewModel: EduViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no arguments or no "slug" string, invoke returns without composing anything, so the
        // reader never opens without a book.
        val slug = entry.arguments?.getString("slug") ?: return
        LibraryReaderScreen(
            slug = slug,
            viewModel = viewModel,
            onBack = { navController.popBackStack() }
        )
    }
}
