/*
 * Shows the learner's programmes (pathways) as cards and lets a ready one be started. The screen
 * collects four view model flows: programmes, per-programme progress, the student summary and the
 * pack manifest. Each time the programme list arrives as Loaded and non-empty, it asks the view
 * model to refresh progress for those ids. Loaded programmes are sorted, and each is paired with
 * its progress entry and its unmet prerequisite track names before being handed to ProgrammeCard.
 * A press on Begin is guarded by startingId, which stays set until openFirstTrackOf calls back.
 * The callback then either opens the pack or shows a snackbar.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.edulearn.data.LoadState
import com.example.edulearn.data.network.ProgrammeProgress
import com.example.edulearn.data.network.ProgrammeSummary
import com.example.edulearn.ui.theme.FgeColors
import com.example.edulearn.ui.viewmodels.EduViewModel

import kotlinx.coroutines.launch

/**
 * Lists the programmes (pathways), each with the learner's progress in it, and lets a
 * ready programme be opened at its first track.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PathwaysScreen(
    viewModel: EduViewModel,
    onBack: () -> Unit,
    // Opens a course pack at the given lesson order.
    onOpenPack: (packId: String, orderIndex: Int?) -> Unit,
) {
    // The programme load state picks which branch of the when below is drawn: a spinner, a retry
    // card, an empty notice or the cards.
    val programmesState by viewModel.programmes.collectAsStateWithLifecycle()
    // The map is keyed by programme_id. A programme with no entry gets a null progress, so its
    // card shows no bar and its button reads "Begin pathway".
    val progressMap by viewModel.programmeProgress.collectAsStateWithLifecycle()
    // This can be null. The prerequisite check below then counts every prerequisite track as
    // having 0 lessons done.
    val student by viewModel.studentSummary.collectAsStateWithLifecycle()
    val manifestState by viewModel.packManifest.collectAsStateWithLifecycle()
    // Pack manifest, used for track titles and lesson counts.
    val manifest = manifestState.dataOrNull().orEmpty()
    // It is remembered so the same host survives recomposition. It carries only the "no tracks are
    // live" message.
    val snackbar = remember { SnackbarHostState() }
    // showSnackbar is a suspend call, and the begin callback is not a coroutine, so the message is
    // launched in this composition-bound scope.
    val scope = rememberCoroutineScope()

    // Per-card "starting…" guard so a press can't fire twice.
    var startingId by remember { mutableStateOf<String?>(null) }

    // Whenever the programme list loads, ask for its progress.
    LaunchedEffect(programmesState) {
        // Only Loaded carries a list. Loading and Failed cast to null and skip the refresh.
        val list = (programmesState as? LoadState.Loaded)?.data
        // Null or empty lists are skipped, so the refresh is never asked for an empty id list.
        if (!list.isNullOrEmpty()) {
            // The effect is keyed on the state object, so it runs again whenever a new state
            // arrives. For example, a retry that ends in Loaded requests progress again.
            viewModel.refreshProgrammeProgress(list.map { it.programme_id })
        }
    }

    // This prefers the manifest title for the pack id. Otherwise hyphens become spaces and only
    // the first character is capitalised, so "data-basics" becomes "Data basics".
    fun trackName(id: String): String {
        manifest.firstOrNull { it.pack_id == id }?.title?.let { return it }
        return id.replace('-', ' ').replaceFirstChar { it.uppercase() }
    }

    // The snackbar host is attached here, so the message launched from the begin callback appears
    // over this screen.
    Scaffold(
        containerColor = FgeColors.softBg,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Pathways") },
                navigationIcon = { BackNavigationIcon(onBack = onBack) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = FgeColors.brand, titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                ),
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            // Header
            Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = FgeColors.brand)) {
                Column(modifier = Modifier.padding(20.dp)) {
                    Text("Programmes", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color.White)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "A pathway is a whole programme — content, practice, and assessment stitched into one journey ending in a verifiable diploma. After an adult review, content enters a pathway and earns it without being rebuilt (Diploma Scope, PRD §7.30).",
                        fontSize = 13.sp, lineHeight = 18.sp, color = Color.White.copy(alpha = 0.9f),
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            // The state is bound to s so the Loaded branch can smart-cast and read s.data.
            when (val s = programmesState) {
                LoadState.Loading -> Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(color = FgeColors.brand, strokeWidth = 2.dp)
                            Spacer(Modifier.height(8.dp))
                            Text("Loading programmes…", fontSize = 13.sp, color = Color.Gray)
                        }
                    }
                }
                is LoadState.Failed -> Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.CloudOff, contentDescription = null, tint = Color.Gray)
                        Spacer(Modifier.height(8.dp))
                        Text("Couldn’t load programmes", fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        Text("Check your connection, then retry.", fontSize = 13.sp, color = Color.Gray, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(12.dp))
                        // This only asks the view model to load again. Progress is refreshed by
                        // the effect above once a non-empty Loaded state comes back.
                        OutlinedButton(onClick = { viewModel.loadProgrammes() }, colors = ButtonDefaults.outlinedButtonColors(contentColor = FgeColors.brand)) { Text("Retry") }
                    }
                }
                is LoadState.Loaded -> {
                    if (s.data.isEmpty()) {
                        // No programmes published yet.
                        Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Default.Build, contentDescription = null, tint = Color.Gray)
                                Spacer(Modifier.height(8.dp))
                                Text("Programmes are being built", fontWeight = FontWeight.SemiBold)
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    "No approved programmes are published yet. As they clear the Diploma Scope review, they’ll appear here — never as placeholders.",
                                    fontSize = 13.sp, color = Color.Gray, textAlign = TextAlign.Center,
                                )
                            }
                        }
                    } else {
                        // Ready pathways lead, the rest trail.
                        val ordered = s.data.sortedWith(
                            compareByDescending<ProgrammeSummary> { it.ready }.thenBy { it.title ?: it.programme_id },
                        )
                        // Descending on a Boolean puts true first. Ties are ordered by title, or
                        // by id when the title is null. For example, ready "Beta", not-ready
                        // "Alpha" and ready "Core" come out as Beta, Core, Alpha.
                        ordered.forEach { p ->
                            val prog = progressMap[p.programme_id]
                            // Prerequisite tracks not yet completed — shown as a suggestion,
                            // not enforced.
                            val unmet = p.prerequisites.filter { prereq ->
                                val target = manifest.firstOrNull { it.pack_id == prereq }?.lesson_count ?: 0
                                // This is the lessons completed on the matching active track. It
                                // is 0 when there is no student or no such track.
                                val done = student?.activeTracks?.firstOrNull { it.packId == prereq }?.lessonsCompleted ?: 0
                                // A prerequisite counts as met only when the manifest gives it a
                                // positive lesson count and done reaches it. With target 5 and
                                // done 5 it is met; with target 5 and done 4 it is unmet. A pack
                                // missing from the manifest has target 0, so it stays listed
                                // however much is done.
                                !(target > 0 && done >= target)
                            }.map { t -> trackName(t) }
                            // Only the card whose id equals startingId shows the busy state. Other
                            // cards stay enabled, but their presses are dropped by the null check
                            // while a start is pending.
                            ProgrammeCard(
                                prog = p,
                                progress = prog,
                                suggestedFirst = unmet,
                                starting = startingId == p.programme_id,
                                onBegin = {
                                    if (startingId == null) {
                                        // This is set before the call so a second press made while
                                        // the view model works is ignored.
                                        startingId = p.programme_id
                                        // startingId is cleared before branching, so the button
                                        // re-enables whether or not a pack was found.
                                        viewModel.openFirstTrackOf(p.programme_id) { packId, orderIndex ->
                                            startingId = null
                                            if (packId != null) {
                                                // orderIndex is passed through unchanged, null
                                                // included.
                                                onOpenPack(packId, orderIndex)
                                            } else {
                                                // A null packId means the programme had no live
                                                // track to open, so the user stays on this screen.
                                                scope.launch { snackbar.showSnackbar("No tracks are live in this programme yet.") }
                                            }
                                        }
                                    }
                                },
                            )
                            Spacer(Modifier.height(12.dp))
                        }
                    }
                }
            }

            // This closing note is drawn under every state, including loading and failure.
            Spacer(Modifier.height(8.dp))
            Text(
                "More pathways — Work-Ready, Digital Skills, Academic Catch-Up — are being built now and will appear here as they open.",
                fontSize = 12.sp, color = Color.Gray, lineHeight = 17.sp,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws one programme from its arguments alone, without touching the view model. Its visible
 * sections depend on ready, on whether progress exists with lessons, and on starting.
 */
@Composable
private fun ProgrammeCard(
    prog: ProgrammeSummary,
    progress: ProgrammeProgress?,
    suggestedFirst: List<String>,
    starting: Boolean,
    onBegin: () -> Unit,
) {
    Card(shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp)) {
            // Title row — a school badge for ready programmes, a lock otherwise.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge background is the brand colour or a grey at 14% alpha. The icon inside
                // uses the full-strength colour.
                Box(
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background((if (prog.ready) FgeColors.brand else Color(0xFF9AA2B6)).copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (prog.ready) Icons.Default.School else Icons.Default.Lock,
                        contentDescription = null,
                        tint = if (prog.ready) FgeColors.brand else Color(0xFF6B7280),
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    // The title falls back to programme_id. The subtitle below uses "track" only
                    // for a count of exactly 1, and it appends " + capstone" when a capstone track
                    // id is set.
                    Text(prog.title ?: prog.programme_id, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = FgeColors.brandDark)
                    // Audience, track count and whether a capstone follows.
                    Text(
                        "${audienceLabel(prog.audience)} · ${prog.track_count} ${if (prog.track_count == 1) "track" else "tracks"}" +
                            (if (prog.capstone_track_id != null) " + capstone" else ""),
                        fontSize = 12.sp, color = Color.Gray,
                    )
                }
                // The chip's onClick does nothing. It serves only as a "Coming soon" label.
                if (!prog.ready) {
                    AssistChip(
                        onClick = {},
                        label = { Text("Coming soon", fontSize = 11.sp, fontWeight = FontWeight.SemiBold) },
                    )
                }
            }

            // Null or blank descriptions are skipped together with their spacer, so no empty gap
            // is left.
            prog.description?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(10.dp))
                Text(it, fontSize = 13.sp, color = Color(0xFF3A4256), lineHeight = 19.sp)
            }

            // The credential this programme ends in, if it names one.
            if (prog.diploma_title != null) {
                // This line appears only when diploma_title is non-null, whether or not the
                // programme is ready.
                Spacer(Modifier.height(8.dp))
                Text(
                    "Earns: ${prog.diploma_title} — a global credential, verifiable anywhere.",
                    fontSize = 12.sp, color = FgeColors.brand, fontWeight = FontWeight.Medium,
                )
            }

            // Progress, shown once the programme has lessons.
            if (prog.ready && progress != null && progress.totalLessons > 0) {
                // The totalLessons > 0 check also keeps the division below from dividing by zero.
                Spacer(Modifier.height(12.dp))
                // An earned diploma replaces the bar and counts with a single line.
                if (progress.diplomaEarned) {
                    Text(
                        "🎓 Earned — this Diploma is in your Skills Passport.",
                        fontSize = 13.sp, color = Color(0xFF1B7A3D), fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    // For 3 of 12 lessons, frac is 0.25. The clamp caps overshoot, so 14 of 12
                    // draws a full bar instead of going past 1.
                    val frac = (progress.lessonsCompleted.toFloat() / progress.totalLessons.toFloat()).coerceIn(0f, 1f)
                    LinearProgressIndicator(
                        progress = { frac },
                        modifier = Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(4.dp)),
                        color = FgeColors.brand,
                        trackColor = FgeColors.brand.copy(alpha = 0.12f),
                    )
                    Spacer(Modifier.height(6.dp))
                    // A null capstone, or one with no lessons, adds nothing. Otherwise the text
                    // becomes, for example, "3 of 12 lessons · 1 of 4 tracks · capstone to go".
                    val capstoneBit = progress.capstone?.let { c ->
                        if (c.lessonCount > 0) " · capstone ${if (c.complete) "done" else "to go"}" else ""
                    }.orEmpty()
                    Text(
                        "${progress.lessonsCompleted} of ${progress.totalLessons} lessons · " +
                            "${progress.tracksComplete} of ${progress.totalTracks} tracks" + capstoneBit,
                        fontSize = 12.sp, color = Color.Gray,
                    )
                }
            }

            // Suggested first — a recommendation, never a lock.
            if (prog.ready && suggestedFirst.isNotEmpty()) {
                // The unmet names come from the screen's prerequisite filter. They are shown only
                // on ready cards and never block the button.
                Spacer(Modifier.height(8.dp))
                Text(
                    "Suggested first: ${suggestedFirst.joinToString(", ")}. You can still dive in now — these just make it easier.",
                    fontSize = 12.sp, color = Color(0xFF8A6D00), lineHeight = 16.sp,
                )
            }

            // Only ready programmes get a button. Locked ones get a note, so onBegin is never
            // reachable for them.
            if (prog.ready) {
                Spacer(Modifier.height(14.dp))
                // Disabling while starting stops a second press on this card. The screen's null
                // check covers the other cards.
                Button(
                    onClick = onBegin,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
                    enabled = !starting,
                ) {
                    // The spinner sits before the label inside the button while the open request
                    // is pending.
                    if (starting) {
                        CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    // The branches are checked in order. Starting wins, then an earned diploma,
                    // then any completed lesson. A null progress falls through to "Begin pathway".
                    Text(
                        when {
                            starting -> "Opening…"
                            progress?.diplomaEarned == true -> "Review pathway"
                            progress != null && progress.lessonsCompleted > 0 -> "Continue pathway"
                            else -> "Begin pathway"
                        },
                    )
                }
            } else {
                Spacer(Modifier.height(12.dp))
                Text("This pathway is being written now. Watch this space.", fontSize = 12.sp, color = Color.Gray, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Only "kids", "teen" and "adult" have their own labels. Any other value reads "For everyone".
 */
private fun audienceLabel(audience: String): String = when (audience) {
    "kids" -> "For kids"
    "teen" -> "For teens"
    "adult" -> "For adults"
    else -> "For everyone"
}
