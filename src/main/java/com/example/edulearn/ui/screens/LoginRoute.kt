/*
 * Shows the login screen with the view model's login function and two navigation callbacks, to
 * home or to enrolment. Both remove login from the back stack, so pressing back afterwards never
 * returns to it.
 */
package com.example.edulearn.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.edulearn.ui.viewmodels.EduViewModel

class LoginRoute(
    private val viewModel: EduViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per view model, so the screen gets the same function instance across
        // recompositions.
        val onLogin = remember(viewModel) { viewModel::login }
        val onHome = remember(navController) {
            { navController.navigate("home") { popUpTo("login") { inclusive = true } } }
        }
        val onEnrolment = remember(navController) {
            { navController.navigate("enrolment") { popUpTo("login") { inclusive = true } } }
        }
        LoginScreen(onLogin, onHome, onEnrolment)
    }
}
