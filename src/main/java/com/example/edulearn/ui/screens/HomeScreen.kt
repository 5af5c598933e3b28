/*
 * Builds the student's home page from the view model's state flows. It shows a greeting and
 * Student ID, then conditional banners for a missing voice, a new diploma, the speech model and
 * the morning assembly, then the timetable and a list of navigation buttons. HomeScreen passes the
 * gate, the manifest and the progress summary to ladderTracks, which turns them into LadderTrack
 * rungs. Rung renders each rung and opens its period through onNavigatePeriod with the pack id and
 * resume order. Banner and Entry are the shared card and button layouts.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.edulearn.data.CourseGateState
import com.example.edulearn.data.LoadState
import com.example.edulearn.data.MorningAssembly
import com.example.edulearn.data.network.ActiveTrack
import com.example.edulearn.data.network.PackSummary
import com.example.edulearn.ui.theme.FgeColors
import com.example.edulearn.ui.viewmodels.EduViewModel
import java.time.LocalDate

/**
 * Home: banners, the morning assembly, the timetable of class periods as pathway rungs, and the
 * entries to the rest of the school.
 */
@Composable
fun HomeScreen(
    viewModel: EduViewModel,
    onNavigatePeriod: (String, Int) -> Unit,
    onScanOnBoard: () -> Unit,
    onSelfStudy: () -> Unit,
    onNavigatePathways: () -> Unit,
    onNavigatePassport: () -> Unit,
    onNavigateLibrary: () -> Unit,
    onNavigateAssignments: () -> Unit,
    onNavigateSettings: () -> Unit,
    onNavigateEnglish: () -> Unit,
    onNavigateMath: () -> Unit,
    onInstallTtsData: () -> Unit,
) {
    val profile by viewModel.studentProfile.collectAsStateWithLifecycle()
    val gate by viewModel.courseGate.collectAsStateWithLifecycle()
    val manifestState by viewModel.packManifest.collectAsStateWithLifecycle()
    val summary by viewModel.studentSummary.collectAsStateWithLifecycle()
    val assembly by viewModel.assembly.collectAsStateWithLifecycle()
    val dismissedDay by viewModel.assemblyDismissedDay.collectAsStateWithLifecycle()
    val missingTts by viewModel.missingTtsLocale.collectAsStateWithLifecycle()
    val diploma by viewModel.newDiploma.collectAsStateWithLifecycle()
    val speechModel by viewModel.speechModel.collectAsStateWithLifecycle()

    // Until the manifest has loaded, or when loading failed, this is an empty list. ladderTracks
    // then has only the gate's tracks to work with, without titles or lesson counts.
    val manifest = manifestState.dataOrNull().orEmpty()
    val rungs = ladderTracks(gate, manifest, summary?.activeTracks.orEmpty())
    // Falls back to "student" when no profile is set; the same name also feeds the device-built
    // assembly greeting.
    val name = profile?.firstName ?: "student"

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Hello, $name", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = FgeColors.brand)
        profile?.let { Text("Student ID ${it.studentId}", color = Color.Gray, fontSize = 13.sp) }

        // Banners appear top to bottom in this order, each only while its state is non-null or the
        // speech model is in a matching state.
        missingTts?.let { locale ->
            Banner("No voice is installed for ${locale.displayName}. Install it so your tutor can speak.") {
                Button(onClick = onInstallTtsData) { Text("Install voice") }
                TextButton(onClick = { viewModel.dismissMissingTtsBanner() }) { Text("Not now") }
            }
        }
        diploma?.let { d ->
            Banner("New diploma: ${d.trackName} (${d.code})") {
                OutlinedButton(onClick = onNavigatePassport) { Text("See passport") }
                TextButton(onClick = { viewModel.dismissNewDiploma() }) { Text("Close") }
            }
        }
        // Only the Needed, Downloading and Failed states show a banner; every other state shows
        // nothing. Needed and Failed both call downloadSpeechModel.
        when (val s = speechModel) {
            is EduViewModel.SpeechModelState.Needed -> Banner("Download the speech model so your tutor can hear you.") {
                Button(onClick = { viewModel.downloadSpeechModel() }) { Text("Download") }
            }
            is EduViewModel.SpeechModelState.Downloading -> Banner("Downloading the speech model… ${s.pct}%") {
                // pct is a percentage, so 45 fills 0.45 of the bar.
                LinearProgressIndicator(progress = { s.pct / 100f }, modifier = Modifier.fillMaxWidth())
            }
            is EduViewModel.SpeechModelState.Failed -> Banner("Speech model download failed: ${s.message}") {
                Button(onClick = { viewModel.downloadSpeechModel() }) { Text("Retry") }
            }
            else -> {}
        }

        // The assembly is hidden for the rest of the day once dismissed; offline, the day's
        // greeting comes from the device.
        if (dismissedDay != LocalDate.now().toEpochDay()) {
            // A message from the assembly state wins. When it is null, MorningAssembly.forDate
            // builds the text from the name.
            Banner(assembly?.message ?: MorningAssembly.forDate(name), title = "Morning assembly") {
                TextButton(onClick = { viewModel.dismissAssembly() }) { Text("Dismiss") }
            }
        }

        Text("Today's timetable", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // When there are no rungs, a failed manifest shows its reason, and every other case shows
        // a spinner.
        when {
            rungs.isNotEmpty() -> rungs.forEach { rung ->
                Rung(rung, gate?.lockedReason(rung.packId, rung.resumeOrder)) {
                    onNavigatePeriod(rung.packId, rung.resumeOrder)
                }
            }
            manifestState is LoadState.Failed -> Text((manifestState as LoadState.Failed).reason, color = Color.Gray)
            else -> CircularProgressIndicator(color = FgeColors.brand)
        }

        Text("More", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Entry("Pathways", onNavigatePathways)
        Entry("Skills passport", onNavigatePassport)
        Entry("Library", onNavigateLibrary)
        Entry("Assignments", onNavigateAssignments)
        Entry("English practice", onNavigateEnglish)
        Entry("Maths practice", onNavigateMath)
        Entry("Scan the board", onScanOnBoard)
        Entry("Self-study", onSelfStudy)
        Entry("Settings", onNavigateSettings)
    }
}

/**
 * The rungs: the course gate's tracks when a course is chosen, else every pack in the manifest,
 * with the lessons done from the gate or the progress summary.
 */
private fun ladderTracks(gate: CourseGateState?, manifest: List<PackSummary>, progress: List<ActiveTrack>): List<LadderTrack> {
    // Builds one rung. total comes from the manifest's lesson_count, or 0 when the pack is not in
    // the manifest. DONE wins over locked: with total 10 and done 10, a locked pack is still DONE.
    // A total of 0 is never DONE.
    fun rung(packId: String, order: Int, done: Int, locked: Boolean): LadderTrack {
        val pack = manifest.find { it.pack_id == packId }
        val total = pack?.lesson_count ?: 0
        val state = when {
            total > 0 && done >= total -> LadderState.DONE
            locked -> LadderState.LOCKED
            else -> LadderState.CURRENT
        }
        return LadderTrack(packId, order, state, done, total, pack)
    }
    // A gate with at least one track decides the list. A null gate, or one with no tracks, falls
    // through to the manifest.
    if (gate != null && gate.tracks.isNotEmpty()) {
        return gate.tracks.mapIndexed { i, packId ->
            val done = gate.done[packId] ?: 0
            // Periods are numbered from 1 in track order, and done defaults to 0 for a pack
            // missing from gate.done. Locking asks about the next lesson: with 3 done,
            // lockedReason is checked at order 4, and any non-null reason locks the rung.
            rung(packId, i + 1, done, gate.lockedReason(packId, done + 1) != null)
        }
    }
    // Without a usable gate, each manifest pack becomes a rung in manifest order and is never
    // locked. Its done count comes from the matching active track, or 0 when there is none.
    return manifest.mapIndexed { i, pack ->
        rung(pack.pack_id, i + 1, progress.find { it.packId == pack.pack_id }?.lessonsCompleted ?: 0, false)
    }
}

@Composable
private fun Rung(rung: LadderTrack, lockedReason: String?, onOpen: () -> Unit) {
    val locked = rung.state == LadderState.LOCKED
    // Locked rungs cannot be opened, because clickable is disabled. They also get a fixed card
    // colour instead of softBg.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(enabled = !locked, onClick = onOpen),
        colors = CardDefaults.cardColors(containerColor = if (locked) Color(0xFFEDEDED) else FgeColors.softBg)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                when (rung.state) {
                    LadderState.DONE -> Icons.Filled.CheckCircle
                    LadderState.CURRENT -> Icons.Filled.PlayArrow
                    LadderState.LOCKED -> Icons.Filled.Lock
                },
                contentDescription = null,
                tint = if (rung.state == LadderState.DONE) FgeColors.goodGreen else FgeColors.brand
            )
            Column(modifier = Modifier.padding(start = 12.dp)) {
                Text("Period ${rung.order}: ${rung.pack?.title ?: rung.packId}", fontWeight = FontWeight.SemiBold)
                // When the total is unknown (0), only the done count is shown, e.g. "3 lessons
                // done" instead of "3 of 10 lessons done".
                val count = if (rung.total > 0) "${rung.done} of ${rung.total} lessons done" else "${rung.done} lessons done"
                Text(count, fontSize = 12.sp, color = Color.Gray)
                // The reason line shows only for a locked rung whose reason is non-null.
                if (locked) lockedReason?.let { Text(it, fontSize = 12.sp, color = Color.Gray) }
            }
        }
    }
}

/**
 * Shared banner card: an optional bold title, then the text, then the caller's actions laid out in
 * one row.
 */
@Composable
private fun Banner(text: String, title: String? = null, actions: @Composable () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = FgeColors.softBg), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            title?.let { Text(it, fontWeight = FontWeight.Bold, color = FgeColors.brandDark) }
            Text(text)
            Row(verticalAlignment = Alignment.CenterVertically) { actions() }
        }
    }
}

/**
 * Full-width, brand-coloured button used for each navigation entry in the More list.
 */
@Composable
private fun Entry(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
        modifier = Modifier.fillMaxWidth()
    ) { Text(label) }
}
