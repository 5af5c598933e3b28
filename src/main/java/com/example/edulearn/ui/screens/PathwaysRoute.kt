/*
 * Connects the pathways destination to PathwaysScreen. It passes the shared view model, a back
 * action, and a callback that turns a pack id and an optional lesson order into a period route.
 */
package com.example.edulearn.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.edulearn.ui.viewmodels.EduViewModel

/**
 * Instances are called through the invoke operator from the nav graph.
 */
internal class PathwaysRoute(
    private val viewModel: EduViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // For example, a pack with id abc and a null order navigates to period/abc/1.
        with(scope) {
            // Opening a track pushes the route period/<packId>/<order>; an unknown order opens
            // lesson 1. Back pops this destination.
            PathwaysScreen(
                viewModel = viewModel,
                onBack = { navController.popBackStack() },
                onOpenPack = { packId, order ->
                    navController.navigate("period/$packId/${order ?: 1}")
                }
            )
        }
    }
}
