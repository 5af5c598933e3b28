/*
 * Renders the home destination and turns each HomeScreen callback into an action. Most callbacks
 * push a named route onto the navigation controller. Self-study only makes the tutor speak. TTS
 * data installation is handed to a lambda supplied by the caller.
 */
package com.example.edulearn.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.edulearn.ui.viewmodels.EduViewModel

/**
 * Holds the shared view model, the controller that every route change goes through, and the
 * caller's TTS installer. All three come from outside, so this class only wires them together.
 */
class AppNavigationHome(
    private val viewModel: EduViewModel,
    private val navController: NavHostController,
    private val installTtsData: () -> Unit,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // None of these navigate calls pop anything, so home stays below each new screen and back
        // returns to it. The period route puts both values in as path segments, so packId 3 with
        // order 2 becomes "period/3/2".
        HomeScreen(
            viewModel = viewModel,
            onNavigatePeriod = { packId, order ->
                navController.navigate("period/$packId/$order")
            },
            onScanOnBoard = {
                navController.navigate("ocr")
            },
            onSelfStudy = {
                // Self-study has no route yet; the tutor announces that instead.
                viewModel.speakAsTutor(
                    "Self-study is coming soon. For now, do pop into a class period from your timetable.",
                    "ms_hartley"
                )
            },
            onNavigatePathways = {
                navController.navigate("pathways")
            },
            onNavigatePassport = {
                navController.navigate("passport")
            },
            onNavigateLibrary = {
                navController.navigate("library")
            },
            onNavigateAssignments = {
                navController.navigate("assignments")
            },
            onNavigateSettings = {
                navController.navigate("settings")
            },
            onNavigateEnglish = {
                navController.navigate("english")
            },
            onNavigateMath = {
                navController.navigate("math")
            },
            onInstallTtsData = installTtsData
        )
    }
}
