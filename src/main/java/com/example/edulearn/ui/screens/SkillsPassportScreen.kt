/*
 * Builds the learner's record screen from the view-model's profile, passport, programme catalogue
 * and per-programme progress flows, together with the marked assignments that AssignmentStore
 * keeps on the device. When the screen opens, one effect requests the passport again each time the
 * student id changes, and a second effect refreshes progress whenever the catalogue emits a
 * non-empty list. A single scrolling column then shows a hero card with counts, an active-pathways
 * card, an assignment-scores card, and one of three states: a loading row, an offline card with a
 * retry button, or three list sections. All three list sections go through the generic
 * PassportListSection, each with its own row composable. CredentialRow draws a credential card
 * with an optional share button for callers that provide their own share action.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.edulearn.data.AssignmentStore
import com.example.edulearn.data.network.PassportArtifactDto
import com.example.edulearn.data.network.PassportCertDto
import com.example.edulearn.data.network.PassportSkillDto
import com.example.edulearn.ui.theme.FgeColors
import com.example.edulearn.ui.viewmodels.EduViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Skills Passport: proven skills, what the learner has made, and academy
 * credentials, plus active pathways and the assignment scores stored on
 * this device.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SkillsPassportScreen(viewModel: EduViewModel, onBack: () -> Unit) {
    val profile by viewModel.studentProfile.collectAsStateWithLifecycle()
    val passport by viewModel.passport.collectAsStateWithLifecycle()
    val passportLoading by viewModel.passportLoading.collectAsStateWithLifecycle()
    val programmesLs by viewModel.programmes.collectAsStateWithLifecycle()
    // When dataOrNull yields null the catalogue counts as empty, so the progress refresh is
    // skipped and no pathways are shown until real data arrives.
    val programmes = programmesLs.dataOrNull() ?: emptyList()
    // Keyed by programme_id, and read only in the active-pathways filter below.
    val progressMap by viewModel.programmeProgress.collectAsStateWithLifecycle()
    // Captured once so it can be passed to AssignmentStore and to the credential rows, which are
    // not composables that could read it themselves.
    val context = LocalContext.current

    // Fetch the passport on open, and again whenever the student id changes.
    LaunchedEffect(profile?.studentId) { viewModel.loadPassport() }
    // Pull per-programme completion once the catalogue is in, so the "Active
    // pathways" section below shows real progress.
    LaunchedEffect(programmesLs) {
        // The effect is keyed on programmesLs, so every new emission re-runs it, but the guard
        // stops a refresh from being requested with an empty id list.
        if (programmes.isNotEmpty()) {
            viewModel.refreshProgrammeProgress(programmes.map { it.programme_id })
        }
    }

    Scaffold(
        containerColor = FgeColors.softBg,
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        "SKILLS PASSPORT",
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                        fontSize = 14.sp,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The "Back" content description is what accessibility services announce,
                        // because the arrow itself has no visible label.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {},
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = FgeColors.brand,
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Hero card — identity + stats
            Card(
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = FgeColors.brand),
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    // Falls back to a generic label when no profile is loaded.
                    Text(
                        profile?.firstName ?: "Enhanced Life System student",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The age band and id line is omitted entirely when there is no profile, so
                    // the generic name above stands alone.
                    profile?.let { p ->
                        Text(
                            buildString {
                                // For example, an age band labelled "Teens" and a studentId "S-12"
                                // produce "Teens · S-12". A blank id leaves only the label, with
                                // no trailing separator.
                                append(p.ageBand.labelEn)
                                if (p.studentId.isNotBlank()) {
                                    append(" · ")
                                    append(p.studentId)
                                }
                            },
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 13.sp,
                        )
                    }
                    // passport is a delegated state property, so Kotlin cannot smart-cast it after
                    // this check, and the !! reads below depend on this null test.
                    if (passport != null) {
                        Spacer(Modifier.height(16.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each pill shows the size of the matching passport list, so the
                            // counts always agree with the sections rendered further down.
                            StatPill(passport!!.skills.size, "proven skills")
                            StatPill(passport!!.artifacts.size, "pieces made")
                            StatPill(passport!!.certificates.size, "credentials")
                        }
                    }
                    profile?.let {
                        // The verification note appears only for a non-blank student id, the same
                        // condition that adds the id to the subtitle above.
                        if (it.studentId.isNotBlank()) {
                            Spacer(Modifier.height(12.dp))
                            Text(
                                "Verifiable at academy.example/verify — every credential below carries a signed QR.",
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 12.sp,
                                lineHeight = 17.sp,
                            )
                        }
                    }
                }
            }

            // ── Active pathways ────────────────────────────────────────────────
            // Ready programmes the student has started: at least one lesson done
            // or a diploma earned. Kept in catalogue order.
            val activeProgrammes = programmes
                .filter { it.ready }
                .mapNotNull { p -> progressMap[p.programme_id]?.let { p to it } }
                .filter { (_, prog) -> prog.totalLessons > 0 && (prog.lessonsCompleted > 0 || prog.diplomaEarned) }
            // For example, a ready programme with 10 lessons, 0 completed and no diploma is left
            // out, but the same programme with 3 completed is kept. Programmes that are not ready,
            // or that have no entry in progressMap, never reach this check.
            if (activeProgrammes.isNotEmpty()) {
                Card(
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) { PathwaysColumnContent(activeProgrammes) }
            }

            // Marked assignments saved on this device, newest first.
            val markedAssignments = remember {
                // With no keys, remember reads the device store only when this screen enters
                // composition. Assignments saved while it stays on screen will not show until it
                // is left and reopened.
                AssignmentStore.loadAll(context).sortedWith(SubmittedAtDescendingComparator())
            }

            // ── Assignment scores ──────────────────────────────────────────────
            if (markedAssignments.isNotEmpty()) {
                // The card is skipped when the store holds no marked assignments, so there is no
                // empty placeholder for this section.
                Card(
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) { SkillsPassportMarkedAssignments(markedAssignments) }
            }

            // Loading state on first render
            if (passportLoading && passport == null) {
                // The spinner appears only while nothing has loaded yet. A reload that runs while
                // a passport is already held keeps the sections on screen instead of blanking
                // them.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = FgeColors.brand, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Fetching your record…", color = FgeColors.brandDark)
                }
            } else if (passport == null) {
                // Offline-or-empty fallback
                OfflineCard(onRetry = { viewModel.loadPassport() })
            } else {
                // All three sections always render once a passport exists. An empty list shows its
                // hint text rather than hiding the section.
                PassportListSection(
                    title = "Proven skills",
                    items = passport!!.skills,
                    emptyHint = "No skills logged yet — finish a proof task and they'll appear here.",
                ) { s -> SkillRow(s) }

                PassportListSection(
                    title = "What you've made",
                    items = passport!!.artifacts,
                    emptyHint = "No artifacts yet — write a cover letter, build a budget, and they'll be saved here.",
                ) { a -> ArtifactRow(a) }

                // context is passed through so that each credential row has a Context available
                // for its actions.
                PassportListSection(
                    title = "Credentials",
                    items = passport!!.certificates,
                    emptyHint = "No certificates or diplomas yet — finish a track to earn one.",
                ) { cert -> CredentialRowContent(context, cert) }

                // This footer belongs to the loaded branch, so it never appears alongside the
                // offline card or the spinner.
                Text(
                    "Your passport is verifiable — every credential has a short code " +
                        "anyone can check at academy.example/verify.",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = Color.Gray,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}

@Composable
private fun StatPill(n: Int, label: String) {
    // A 999dp corner radius is larger than half of any pill's height, so both ends are always
    // fully rounded, whatever the text width.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = Color.White.copy(alpha = 0.18f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The number is drawn bold and slightly larger than its label, which sits 4dp to its
            // right.
            Text(n.toString(), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(4.dp))
            Text(label, color = Color.White.copy(alpha = 0.88f), fontSize = 12.sp)
        }
    }
}

@Composable
private fun OfflineCard(onRetry: () -> Unit) {
    // This card is shown only when no passport is held after loading; the retry action is supplied
    // by the caller.
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
            Text("Your passport is offline.", color = FgeColors.brandDark, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(4.dp))
            Text(
                "Connect to the internet so we can fetch your skills, what you've " +
                    "made, and your credentials from the academy.",
                color = Color.Gray,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Tapping the button only invokes onRetry. The spinner or the loaded sections then
            // appear through the parent's state, not through anything in this card.
            OutlinedButton(onClick = onRetry) { Text("Retry") }
        }
    }
}

@Composable
private fun <T> PassportListSection(
    title: String,
    items: List<T>,
    emptyHint: String,
    row: @Composable (T) -> Unit,
) {
    // Used for skills, artifacts and credentials alike. T is whatever type the supplied row
    // composable accepts, so the section itself never inspects the items.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            title.uppercase(),
            modifier = Modifier.padding(start = 4.dp),
            color = Color.Gray,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.5.sp,
        )
        // The title is always drawn, so an empty list shows its header above the hint card and
        // never disappears entirely.
        if (items.isEmpty()) {
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
            ) {
                Text(
                    emptyHint,
                    modifier = Modifier.padding(14.dp),
                    color = Color.Gray,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        } else {
            // Rows are emitted in list order with no keys, so their positions follow the order the
            // passport lists arrive in.
            items.forEach { row(it) }
        }
    }
}

@Composable
private fun SkillRow(s: PassportSkillDto) {
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        // The 36dp tinted box and the weighted text column fill the row, so long skill names wrap
        // inside the column instead of pushing the icon out.
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(FgeColors.goodGreen.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.CheckCircle, null, Modifier.size(20.dp), tint = FgeColors.goodGreen)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // For example, "finance.budget_basics" is shown as "finance · budget basics": each
                // dot becomes a spaced separator and each underscore becomes a space.
                Text(
                    s.skillId.replace(".", " · ").replace('_', ' '),
                    color = FgeColors.brandDark,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // For example, state "proven" with lessonId "L3" gives "Proven · in L3". A null
                // lessonId drops the suffix and leaves just the state label.
                Text("${stateLabel(s.state)}${s.lessonId?.let { " · in $it" } ?: ""}", color = Color.Gray, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Three known states get fixed wording. Any other value is shown as sent, with only its first
 * character upper-cased, so "pending" becomes "Pending".
 */
private fun stateLabel(state: String): String = when (state) {
    "proven" -> "Proven"
    "holding" -> "Holding — due for a quick re-check"
    "lapsed" -> "Lapsed — let's bring it back"
    else -> state.replaceFirstChar { it.uppercase() }
}

@Composable
private fun ArtifactRow(a: PassportArtifactDto) {
    // createdAtEpochSec is in seconds while Date expects milliseconds, and the 1000L literal keeps
    // the multiplication in Long. The formatter uses the device's default locale and time zone,
    // and a null timestamp gives an empty string.
    val whenStr = a.createdAtEpochSec?.let {
        SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(it * 1000L))
    } ?: ""
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(FgeColors.brand.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Description, null, Modifier.size(20.dp), tint = FgeColors.brand)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // With no title, the id is turned into a label, so "cover_letter" is shown as
                // "Cover letter".
                val shown = a.title ?: a.artifactId.replace('_', ' ').replaceFirstChar { it.uppercase() }
                Text(shown, color = FgeColors.brandDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // listOfNotNull drops a blank id and an empty date, but the length entry is always
                // present. For example, id "budget" with no date and contentLength 420 gives
                // "budget · 420 chars".
                val detail = listOfNotNull(
                    a.artifactId.takeIf { it.isNotBlank() },
                    whenStr.takeIf { it.isNotEmpty() },
                    "${a.contentLength} chars",
                ).joinToString(" · ")
                Text(detail, color = Color.Gray, fontSize = 12.sp)
            }
        }
    }
}

@Composable
internal fun CredentialRow(cert: PassportCertDto, onShare: () -> Unit) {
    // Only the exact type "programme" is labelled Diploma. Every other type, including unexpected
    // ones, falls through to Certificate.
    val isDiploma = cert.certificateType == "programme"
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(FgeColors.brandAccent.copy(alpha = 0.18f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.School, null, Modifier.size(22.dp), tint = FgeColors.brand)
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // A credential without a name falls back to its code, which the subtitle shows
                    // as well.
                    Text(
                        cert.name ?: cert.code,
                        color = FgeColors.brandDark,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        buildString {
                            append(if (isDiploma) "Diploma" else "Certificate")
                            cert.classYear?.let { append(" · Class of $it") }
                            append(" · ${cert.code}")
                        },
                        color = Color.Gray,
                        fontSize = 12.sp,
                    )
                }
                // The share button and the verify line below use the same non-blank verifyUrl
                // check, so a credential with no link offers neither.
                if (!cert.verifyUrl.isNullOrBlank()) {
                    IconButton(onClick = onShare) {
                        Icon(Icons.Default.Share, "Share", tint = FgeColors.brand, modifier = Modifier.size(20.dp))
                    }
                }
            }
            if (!cert.verifyUrl.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                // The 52dp start padding equals the 40dp icon box plus the 12dp spacer, so the
                // verify text lines up with the name column above it.
                Text(
                    "Verify: ${cert.verifyUrl}",
                    modifier = Modifier.padding(start = 52.dp),
                    color = FgeColors.brand,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
