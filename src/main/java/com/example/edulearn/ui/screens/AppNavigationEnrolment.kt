/*
 * Renders the enrolment destination as a callable object. The navigation host hands each back
 * stack entry to invoke. That call shows EnrolmentScreen and routes its callbacks to navigation,
 * tutor speech on the view model, or the dialect setter passed in by the caller.
 */
package com.example.edulearn.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.edulearn.ui.viewmodels.EduViewModel
import java.util.Locale

class AppNavigationEnrolment(
    private val viewModel: EduViewModel,
    private val navController: NavHostController,
    private val setDialect: (Locale) -> Unit,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The submit action is kept across recompositions as long as the view model stays the same.
        val submitAction = remember(viewModel) { enrolStudentLambda(viewModel) }
        EnrolmentScreen(
            enrol = submitAction,
            onHome = {
                navController.navigate("home") {
                    // Popping up to and including "enrolment" takes the form off the back stack,
                    // so pressing back from home does not reopen enrolment.
                    popUpTo("enrolment") { inclusive = true }
                }
            },
            onLogin = {
                navController.navigate("login") {
                    // Same inclusive pop as for home, so login likewise cannot go back to the
                    // enrolment form.
                    popUpTo("enrolment") { inclusive = true }
                }
            },
            onTutorMessage = { msg ->
                viewModel.speakAsTutor(msg, "principal_olubunmi")
            },
            onSetDialect = setDialect
        )
    }
}
