/*
 * Shows the class period screen for a back stack entry whose arguments carry a packId and a
 * lessonOrder. It passes three navigation callbacks to the screen: back pops the stack, finishing
 * a track opens that track's graduation route above home, and moving on replaces the current
 * period entry with the next one.
 */
package com.example.edulearn.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.edulearn.ui.viewmodels.EduViewModel
import java.net.URLEncoder

class ClassPeriodRoute(
    private val viewModel: EduViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Nothing is shown when the route carries no pack id.
        entry.arguments?.getString("packId")?.let { packId ->
            val lessonOrder = entry.arguments?.getInt("lessonOrder") ?: 1
            val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
            val onTrack = remember(navController) {
                { trackName: String ->
                    navController.navigate("graduation/" + URLEncoder.encode(trackName, "UTF-8")) {
                        popUpTo("home")
                    }
                }
            }
            val onPeriod = remember(navController) {
                { nextPackId: String, nextOrder: Int ->
                    navController.navigate("period/" + nextPackId + "/" + nextOrder) {
                        // Inclusive popping drops the finished period, so a chain of periods never
                        // stacks up behind itself.
                        popUpTo("period/{packId}/{lessonOrder}") { inclusive = true }
                    }
                }
            }
            ClassPeriodScreen(packId, lessonOrder, viewModel, onBack, onTrack, onPeriod)
        }
    }
}
