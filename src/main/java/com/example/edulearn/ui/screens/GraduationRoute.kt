/*
 * Shows the graduation screen for the track named in the navigation arguments, reading profile,
 * certificate and animation settings from the view model. On entry it asks the view model to
 * graduate that track and announces the certificate; finishing returns home.
 */
package com.example.edulearn.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.edulearn.ui.viewmodels.EduViewModel
import java.net.URLDecoder
import java.time.LocalDate

@Composable
fun GraduationContent(
    viewModel: EduViewModel,
    entry: NavBackStackEntry,
    navController: NavHostController
) {
    // Track name arrives URL-encoded; fall back to the raw value if decoding fails
    val track = entry.arguments?.getString("trackName")
        ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
        ?: "your course"
    val profile by viewModel.studentProfile.collectAsStateWithLifecycle()
    val cert by viewModel.certificate.collectAsStateWithLifecycle()
    val reduceAnimations by viewModel.reduceAnimations.collectAsStateWithLifecycle()
    // Local copy of the delegated state so both lookups below read the same value.
    val p = profile
    val speakText = remember(viewModel) { { msg: String -> viewModel.speakAsTutor(msg, "principal_olubunmi") } }
    // Popping up to and including the existing home before navigating leaves a single home entry,
    // with graduation removed from the back stack.
    val onHome = remember(navController) { { navController.navigate("home") { popUpTo("home") { inclusive = true } } } }
    val name = p?.firstName ?: "graduate"
    val idShort = p?.studentId ?: "—"
    val year = LocalDate.now().year
    // Keyed on track, so graduation runs once on entry and again only if the track argument
    // changes, not on every recomposition.
    LaunchedEffect(track) {
        viewModel.graduate(track)
        viewModel.speakAsTutor("Certificate ready", "system")
    }
    // Only show a certificate code issued for this track
    val code = cert?.takeIf { it.trackName.equals(track, ignoreCase = true) }?.code
    GraduationScreen(
        studentName = name,
        studentId = idShort,
        trackName = track,
        classYear = year,
        speakAsPrincipal = speakText,
        onDone = onHome,
        certificateCode = code,
        reduceAnimations = reduceAnimations,
    )
}
