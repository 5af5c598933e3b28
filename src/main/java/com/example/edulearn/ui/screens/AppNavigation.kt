/*
 * Shows a spinner until the view model reports that the enrolment check has finished, then picks a
 * start screen from the student profile and auth token flows and builds the navigation graph.
 * Every destination receives the nav controller, and all but the privacy and OCR screens also
 * receive the shared view model. Apart from the path placeholders, screens share state through
 * that view model rather than through route arguments. The speech, dialect and TTS install
 * callbacks come in as parameters and go only to the screens that take them.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.edulearn.ui.viewmodels.EduViewModel
import java.util.Locale

@Composable
fun AppNavigation(
    viewModel: EduViewModel,
    speakText: (String) -> Unit,
    setDialect: (Locale) -> Unit,
    installTtsData: () -> Unit
) {
    // The controller is remembered, so the back stack survives recomposition.
    val navController = rememberNavController()
    // These are collected with lifecycle awareness, so collection pauses while the UI is stopped.
    // Each new value recomposes this function, but the start route below reads them only once.
    val profile by viewModel.studentProfile.collectAsStateWithLifecycle()
    val checked by viewModel.enrolmentChecked.collectAsStateWithLifecycle()
    val hasToken by viewModel.hasAuthToken.collectAsStateWithLifecycle()

    // Returning early keeps NavHost from being built with a start route based on profile and token
    // values that have not loaded yet.
    if (!checked) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    // The order matters: a missing profile routes to enrolment even when a token is present, and
    // login is only reached once a profile exists.
    // Chosen once, when the check has finished: finishing enrolment signs in, and a start route
    // computed on every recomposition would swap the graph to home before the Student ID is shown.
    val start = remember(checked) {
        when {
            profile == null -> "enrolment"
            !hasToken -> "login"
            else -> "home"
        }
    }
    NavHost(navController = navController, startDestination = start) {
        composable("login") {
            // Each route builder returns a content function, which is invoked here with the
            // composable scope and the back stack entry.
            LoginRoute(viewModel, navController)(this, it)
        }
        composable("enrolment") { AppNavigationEnrolment(viewModel, navController, setDialect)(this, it) }
        composable("home") { AppNavigationHome(viewModel, navController, installTtsData)(this, it) }
        composable("library") { AppNavigationLibrary(viewModel, navController)(this, it) }
        composable(
            "library/{slug}",
            arguments = listOf(navArgument("slug") { type = NavType.StringType })
        ) { AppNavigationLibraryReader(viewModel, navController)(this, it) }
        composable("assignments") { AssignmentsRoute(viewModel, navController)(this, it) }
        composable("pathways") { PathwaysRoute(viewModel, navController)(this, it) }
        composable("passport") { SkillsPassportRoute(viewModel, navController)(this, it) }
        composable("settings") { SettingsRoute(viewModel, navController)(this, it) }
        composable("privacy") { PrivacyRoute(navController)(this, it) }
        // Because lessonOrder is declared as IntType, the screen reads it as an Int. For example,
        // "period/abc/3" gives packId "abc" and lessonOrder 3.
        composable(
            "period/{packId}/{lessonOrder}",
            arguments = listOf(
                navArgument("packId") { type = NavType.StringType },
                navArgument("lessonOrder") { type = NavType.IntType }
            )
        ) { ClassPeriodRoute(viewModel, navController)(this, it) }
        // This screen takes the back stack entry directly so it can read trackName.
        composable(
            "graduation/{trackName}",
            arguments = listOf(navArgument("trackName") { type = NavType.StringType })
        ) { GraduationContent(viewModel, it, navController) }
        // These three screens are composed directly rather than through a route builder, and each
        // receives the speakText callback.
        composable("english") { EnglishContent(viewModel, navController, speakText) }
        composable("math") { MathContent(viewModel, navController, speakText) }
        composable("ocr") { OcrContent(navController, speakText) }
    }
}
