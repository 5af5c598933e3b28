/*
 * Runs one class period from the timetable. The top-level screen asks the view model to load the
 * lesson for a pack and order, and shows a spinner until that request has been made and the load
 * has finished. It then hands the pack and lesson to LessonFlow, a phase machine: meet the tutor,
 * the intro list, each activity in turn, the proof task and the completion summary, or a plain
 * preview when the lesson has nothing to run. Each activity maps to a block object built with its
 * arguments and invoked with the current composer. LessonFlow counts first-try results and reports
 * them when the lesson completes.
 */
package com.example.edulearn.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.edulearn.data.Faculty
import com.example.edulearn.data.FacultyMember
import com.example.edulearn.data.PathwayChain
import com.example.edulearn.data.Phrasing
import com.example.edulearn.data.TraceIntegrity
import com.example.edulearn.data.TutorPresentation
import com.example.edulearn.data.network.Activity
import com.example.edulearn.data.network.ActivityItem
import com.example.edulearn.data.network.ActivityRound
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.data.network.NextLessonDto
import com.example.edulearn.data.network.Pack
import com.example.edulearn.ui.components.LumiMascot
import com.example.edulearn.ui.components.LumiState
import com.example.edulearn.ui.theme.FgeColors
import com.example.edulearn.ui.viewmodels.EduViewModel
import com.google.gson.JsonElement
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * The class period a student takes from the timetable: the tutor's first meeting, the intro, the
 * lesson's activities, its proof task and the completion summary with the way on.
 */
@Composable
fun ClassPeriodScreen(
    packId: String,
    lessonOrder: Int,
    viewModel: EduViewModel,
    onBack: () -> Unit,
    onTrack: (String) -> Unit,
    onPeriod: (String, Int) -> Unit,
) {
    // All of the screen's state comes from view-model flows, collected only while the lifecycle is
    // at least started.
    val lesson by viewModel.currentLesson.collectAsStateWithLifecycle()
    val pack by viewModel.currentPack.collectAsStateWithLifecycle()
    val loading by viewModel.lessonLoading.collectAsStateWithLifecycle()
    val error by viewModel.lessonError.collectAsStateWithLifecycle()
    val profile by viewModel.studentProfile.collectAsStateWithLifecycle()
    // Without a profile the student is addressed as "friend" in every template and phrase.
    val firstName = profile?.firstName ?: "friend"
    // Until the load is asked for, whatever lesson the view model still holds is another period's.
    var requested by remember(packId, lessonOrder) { mutableStateOf(false) }
    // Holds the id of the lesson last composed, so the dispose block, which runs later, compares
    // against the latest value rather than one captured when the effect started.
    val shownLessonId = rememberUpdatedState(lesson?.id)

    // Keyed on pack and order, so a new period starts its own load; requested flips only after the
    // loadLesson call returns.
    LaunchedEffect(packId, lessonOrder) {
        viewModel.loadLesson(packId, lessonOrder)
        requested = true
    }
    // On leaving this period or switching to another, any listening and any syllable hold are
    // stopped before the lesson is possibly cleared.
    DisposableEffect(packId, lessonOrder) {
        onDispose {
            viewModel.cancelListening()
            viewModel.cancelSyllableHold()
            // The next period may already have loaded its lesson; only this period's is cleared.
            if (viewModel.currentLesson.value?.id == shownLessonId.value) viewModel.clearCurrentLesson()
        }
    }

    Column(Modifier.fillMaxSize().background(FgeColors.softBg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("EXIT", color = FgeColors.brand, fontWeight = FontWeight.Bold) }
            // The title stays blank until a lesson is held; a single line keeps a long title from
            // pushing the EXIT button aside.
            Text(
                lesson?.title.orEmpty(), Modifier.weight(1f), color = FgeColors.brandDark,
                fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
        }
        // Copied to locals so the branches below can smart-cast them.
        val l = lesson
        val p = pack
        val message = error
        when {
            // The order of the branches matters: before the request and while loading, the spinner
            // shows even if a lesson from another period is still held.
            !requested || loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FgeColors.brand)
            }
            // An error outranks any lesson that is held; the only way on is Back.
            !message.isNullOrBlank() -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(message, color = FgeColors.brandDark, fontSize = 16.sp, textAlign = TextAlign.Center)
                Button(
                    onClick = onBack, modifier = Modifier.padding(top = 16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
                ) { Text("Back") }
            }
            // With no error but nothing loaded yet, the spinner keeps showing.
            l == null || p == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = FgeColors.brand)
            }
            else -> key(l.id) { LessonFlow(p, l, firstName, viewModel, onBack, onTrack, onPeriod) }
        }
    }
}

/**
 * Drives one lesson through its phases using remembered state. The caller keys it on the lesson
 * id, so a different lesson starts again at its first phase with zeroed scores.
 */
@Composable
private fun LessonFlow(
    pack: Pack,
    lesson: Lesson,
    firstName: String,
    viewModel: EduViewModel,
    onBack: () -> Unit,
    onTrack: (String) -> Unit,
    onPeriod: (String, Int) -> Unit,
) {
    val metTutors by viewModel.metTutors.collectAsStateWithLifecycle()
    val reduceAnimations by viewModel.reduceAnimations.collectAsStateWithLifecycle()
    val nextLesson by viewModel.nextLesson.collectAsStateWithLifecycle()
    // The catalogue, used at completion for the pack's lesson count and for the pathway nudge.
    val manifest by viewModel.packManifest.collectAsStateWithLifecycle()
    val tutorId = pack.tutor
    // A tutor id with no faculty member skips the meeting phase.
    val member = Faculty.byId(tutorId)
    // A missing activity list counts as empty.
    val activities = lesson.activities.orEmpty()
    val proof = lesson.proof_task
    // Remembered per tutor, so the same lambda is reused across recompositions and it speaks as
    // this pack's tutor.
    val speakTutor: (String) -> Unit = remember(tutorId) { { text -> viewModel.speakAsTutor(text, tutorId) } }
    // Fills the {name} placeholder with the student's first name; a null template becomes empty,
    // which callers turn into a fallback with ifBlank.
    fun sub(s: String?): String = s.orEmpty().replace("{name}", firstName)

    // A lesson with neither activities nor a proof task has nothing to run, so after the tutor it
    // goes straight to the preview; otherwise the intro comes next.
    val afterTutor = if (activities.isEmpty() && proof == null) LessonPhase.PREVIEW_ONLY else LessonPhase.INTRO
    // Where the last activity leads: to the proof task if there is one, else to completion.
    val afterActivities = if (proof != null) LessonPhase.PROOF_TASK else LessonPhase.COMPLETE
    // The starting phase is decided once. metTutors is read only at first composition, so marking
    // the tutor met later doesn't change the phase by itself.
    var phase by remember {
        mutableStateOf(if (member != null && member.id !in metTutors) LessonPhase.MEET_TUTOR else afterTutor)
    }
    // Index into the activities; each step's NEXT advances it.
    var step by remember { mutableIntStateOf(0) }
    // First tries at pick rounds and spoken items, reported with the lesson's completion.
    var correct by remember { mutableIntStateOf(0) }
    // scored counts first tries and correct counts how many of them were right; e.g. 4 right out
    // of 5 gives a ratio of 0.8 at completion.
    var scored by remember { mutableIntStateOf(0) }
    val onScored: (Boolean) -> Unit = { ok -> scored++; if (ok) correct++ }

    when (phase) {
        LessonPhase.MEET_TUTOR -> {
            // Returns early, drawing nothing for this phase, if there is no member.
            val m = member ?: return
            // Whether the persona is presented decides the name, subtitle and greeting shown, and
            // whether the bio shows.
            val confident = viewModel.tutorPersonaConfident(tutorId)
            val view = TutorPresentation.view(m, confident)
            // The subtitle joins role and origin with " · " and drops blank parts, so a role alone
            // shows just the role. Dismissing the card marks the tutor met and moves to the phase
            // after the tutor.
            MeetTutorBlock(
                lesson, view.name, listOf(view.role, view.origin).filter { it.isNotBlank() }.joinToString(" · "),
                TutorPresentation.greeting(m, confident, firstName), m, view.isPersona, viewModel,
                { Text(view.emoji, fontSize = 64.sp) },
                { viewModel.markTutorMet(m.id); phase = afterTutor },
                null, 0, 0,
            )(currentComposer, 0)
        }

        LessonPhase.INTRO -> {
            // A blank intro template falls back to the lesson title.
            val intro = sub(lesson.tutor_intro_template).ifBlank { lesson.title }
            // Parts that are absent or empty are dropped, and with none left the subtitle is null
            // and the list card leaves it out; e.g. 10 minutes and skills a, b give "About 10
            // minutes · Skills: a, b".
            val subtitle = listOfNotNull(
                lesson.estimated_minutes?.let { "About $it minutes" },
                lesson.skills_taught?.takeIf { it.isNotEmpty() }?.let { "Skills: " + it.joinToString(", ") },
            ).joinToString(" · ").ifBlank { null }
            // Keyed on Unit, so the intro is spoken once when this phase enters composition.
            LaunchedEffect(Unit) { speakTutor(intro) }
            // The arguments follow ActivityListBlock's order. Row taps, title taps and subtitle
            // taps all speak, and the third callback is START: it goes to the first activity or,
            // when there are none, to the phase after activities.
            ActivityListBlock(
                intro, activities, subtitle, speakTutor, speakTutor,
                { phase = if (activities.isNotEmpty()) LessonPhase.ACTIVITY else afterActivities },
                speakTutor, {},
                { LumiMascot(lumiFor(lesson, "on_start", LumiState.Welcome), reduceAnimations = reduceAnimations) },
                {}, {}, 0, 0, 0,
            )(currentComposer, 0)
        }

        LessonPhase.ACTIVITY -> {
            // step stays in range because onSelect increments it only while another activity
            // follows.
            val activity = activities[step]
            val label = "Activity ${step + 1} of ${activities.size}"
            // Remembered per step; an activity without an instruction template gets a line chosen
            // by its type, which may be empty.
            val description = remember(step) { sub(activity.instruction_template).ifBlank { introPhrase(activity, firstName) } }
            // Spoken once per step, and only if there is something to say.
            LaunchedEffect(step) { if (description.isNotBlank()) speakTutor(description) }
            // NEXT moves to the following activity, or after the last one leaves for the proof
            // task or completion; e.g. with 3 activities, NEXT on step 2 ends the activity phase.
            val onSelect: (Activity) -> Unit = { if (step + 1 < activities.size) { step++ } else { phase = afterActivities } }
            val rounds = activity.rounds.orEmpty()
            // Shown after a pick: the state the lesson names for a right or a wrong answer, at 64
            // dp.
            val mascot: @Composable (Boolean) -> Unit = { ok ->
                LumiMascot(
                    if (ok) lumiFor(lesson, "on_correct", LumiState.HighFive) else lumiFor(lesson, "on_wrong", LumiState.EncouragingNod),
                    sizeDp = 64, reduceAnimations = reduceAnimations,
                )
            }
            // The activity's type picks the block. An untyped or unknown activity whose rounds
            // carry options falls to pick rounds, and anything else shows only its instruction and
            // NEXT.
            val block: (Composer, Int) -> Unit = when {
                // Listen and repeat also gets the view model, so its NEXT can stop listening
                // before moving on.
                activity.type == "listen_and_repeat" -> ListenAndRepeatBlock(
                    activity, label, description, onSelect, viewModel,
                    { RepeatItems(activity, viewModel, firstName, speakTutor, onScored) }, step,
                )
                activity.type == "tap_and_hear" -> TapAndHearBlock(
                    activity, label, description, onSelect, { TapAndHear(activity.items.orEmpty(), speakTutor) }, step,
                )
                // Builds one round per item, each offering every item's label, with that item's
                // label as the answer; e.g. items A, B, C give three rounds that each offer A, B,
                // C. Remembered per activity.
                activity.type == "listen_and_tap" -> ListenAndTapBlock(
                    activity, label, description, onSelect,
                    {
                        val items = activity.items.orEmpty()
                        PickRounds(
                            remember(activity) {
                                items.map { ActivityRound(options = items.map(::itemLabel), correct = itemLabel(it), label = it.tts_hint) }
                            },
                            firstName, speakTutor, onScored, mascot, { null },
                            { Phrasing.roundDirective(it.label ?: it.correct.orEmpty(), firstName) },
                        )
                    },
                    step,
                )
                // Shows the round's pattern, or its shown text, and speaks the target word or the
                // correct answer.
                activity.type == "fill_the_vowel" -> FillTheVowelBlock(
                    activity, label, description, onSelect,
                    {
                        PickRounds(
                            rounds, firstName, speakTutor, onScored, mascot, { it.pattern ?: it.shown },
                            { it.target_word ?: it.correct.orEmpty() },
                        )
                    },
                    step,
                )
                activity.type == "trace_letter" -> TraceLetterBlock(
                    activity, label, description, onSelect,
                    { TraceLetters(activity.items.orEmpty(), firstName, speakTutor, onScored) }, step,
                )
                // The assignment reports its own score and count, which are added to the lesson
                // totals before it moves on the same way NEXT would.
                activity.type == "assignment" -> AssignmentBlock(
                    activity, label, description, onSelect,
                    {
                        AssignmentActivity(
                            activity, description, firstName, speakTutor,
                            TutorPresentation.view(member, viewModel.tutorPersonaConfident(tutorId)).name,
                        ) { s, t -> correct += s; scored += t; onSelect(activity) }
                    },
                    step,
                )
                // Checked after the known types, so a typed activity whose rounds carry options
                // still uses its own block.
                rounds.any { !it.options.isNullOrEmpty() } -> PickRoundsBlock(
                    activity, label, description, onSelect,
                    {
                        PickRounds(
                            rounds, firstName, speakTutor, onScored, mascot, { it.expression ?: it.shown },
                            { it.narration_text ?: it.label ?: it.expression.orEmpty() },
                        )
                    },
                    step,
                )
                else -> InstructionOnlyBlock(activity, label, description, onSelect, {}, step)
            }
            // The chosen block is invoked with the current composer, so its body composes here as
            // if it had been called directly.
            block(currentComposer, 0)
        }

        LessonPhase.PROOF_TASK -> {
            // Returns early, drawing nothing, when there is no proof task.
            val task = proof ?: return
            // Shared by the block's own callback and the task renderer, so either one can finish
            // the lesson.
            val done = { phase = LessonPhase.COMPLETE }
            // The label is fixed, and activities.size goes where the other blocks take the step
            // index.
            ProofTaskBlock(
                task, "Proof task", sub(task.instruction_template), { done() },
                { ProofTaskHost(task, lesson, firstName, viewModel, speakTutor, done) },
                activities.size,
            )(currentComposer, 0)
        }

        // The preview shows the lesson's content as text. FINISH goes straight to completion with
        // nothing scored, so the ratio there counts as full.
        LessonPhase.PREVIEW_ONLY -> Column(
            Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(lesson.title, color = FgeColors.brandDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(contentText(lesson.content), color = FgeColors.brandDark, fontSize = 15.sp, lineHeight = 22.sp)
            Button(
                onClick = { phase = LessonPhase.COMPLETE }, modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
            ) { Text("FINISH", fontWeight = FontWeight.Bold) }
        }

        LessonPhase.COMPLETE -> {
            val message = sub(lesson.completion_message_template).ifBlank { "Well done, $firstName." }
            // With nothing scored the ratio is 1.0, so a lesson without checks counts as mastered.
            // E.g. 3 of 4 gives 0.75, which is mastered only if the threshold is at most 0.75; a
            // missing threshold counts as 0.0.
            val ratio = if (scored == 0) 1.0 else correct.toDouble() / scored
            val mastered = ratio >= (lesson.mastery_threshold ?: 0.0)
            // A gated load brings the pack with this lesson alone, so the catalogue's count is asked
            // first; the pack's own lessons count only when it holds more than this one.
            val lessonCount = manifest.dataOrNull()?.firstOrNull { it.pack_id == pack.pack_id }?.lesson_count
                ?: pack.lessons.orEmpty().takeIf { it.size > 1 }?.maxOfOrNull { it.order }
            // The pack has ended when the next lesson isn't known to be in the same pack and this
            // lesson's order has reached the count; e.g. order 6 with a count of 6. An unknown
            // count never ends the pack.
            val packEnded = nextLesson?.samePack != true && lessonCount != null && lesson.order >= lessonCount
            // Falls back to the pack id when the pack has no title; the same name is shown and
            // used for graduation.
            val trackName = pack.title ?: pack.pack_id
            // Only a pack that has ended looks up the next pack in the pathway.
            val chainStep = if (packEnded) PathwayChain.next(pack.pack_id) else null
            // A nudge needs the next pack to be in the loaded catalogue; otherwise none is shown.
            val nudge = chainStep?.let { s ->
                manifest.dataOrNull()?.firstOrNull { it.pack_id == s.packId }
                    ?.let { CompletionNudge(trackName, it, s.displayTitle) }
            }
            // Runs once on entering completion: it records the result, speaks the message, and
            // loads the catalogue if it is missing or empty, so the count and the nudge can fill
            // in when it arrives.
            LaunchedEffect(Unit) {
                viewModel.completeLesson(pack.pack_id, lesson.id, lesson.order, correct, scored)
                speakTutor(message)
                if (manifest.dataOrNull().isNullOrEmpty()) viewModel.loadManifest()
            }
            Box(Modifier.fillMaxSize()) {
                Column(
                    Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The mascot celebrates a mastered lesson and nods encouragingly otherwise,
                    // unless the lesson names its own state.
                    LumiMascot(
                        lumiFor(lesson, "on_complete", if (mastered) LumiState.ConfettiDance else LumiState.EncouragingNod),
                        reduceAnimations = reduceAnimations,
                    )
                    // Empty when nothing was scored, which hides the score line in the summary.
                    val score = if (scored > 0) "$correct / $scored correct · " + (if (mastered) "Mastered" else "Keep practising") else ""
                    // The arguments follow the summary block's order. A total of 0 hides the
                    // lesson-of line, onOpen graduates and opens the track, and the next lesson
                    // opens in its own pack or, when it names none, in this pack.
                    CompletionSummaryBlock(
                        lesson.title, message, lesson.order, lessonCount ?: 0, score,
                        { viewModel.graduate(trackName); onTrack(trackName) }, speakTutor, onBack,
                        packEnded, nextLesson, { n -> onPeriod(n.packId ?: pack.pack_id, n.order) }, 0, 0, 0,
                    )(currentComposer, 0)
                    // The pathway's next pack always starts at lesson 1.
                    if (nudge != null) NudgeCard(nudge) { onPeriod(nudge.nextPack.pack_id, 1) }
                }
                // The confetti is drawn over the column, and not at all when animations are
                // reduced.
                if (!reduceAnimations) Confetti(Modifier.fillMaxSize())
            }
        }
    }
}

// ── The blocks: each runs a composable body on the composer it is handed ────────────────

/** At run time a `@Composable () -> Unit` is a `(Composer, Int) -> Unit`; this invokes it so. */
@Suppress("UNCHECKED_CAST")
private fun runComposable(composer: Composer, changed: Int, body: @Composable () -> Unit) {
    (body as (Composer, Int) -> Unit).invoke(composer, changed)
}

/**
 * Runs ActivityStep on the given composer, passing the change flags straight through.
 */
internal fun pickRoundsBlock(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) { ActivityStep(activity, label, description, onSelect, content, index) }

/**
 * Same shape as the block above: the whole step is ActivityStep around the given content.
 */
internal fun fillTheVowelBlock(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) { ActivityStep(activity, label, description, onSelect, content, index) }

internal fun tapAndHearBlock(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) { ActivityStep(activity, label, description, onSelect, content, index) }

internal fun listenAndTapBlock(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) { ActivityStep(activity, label, description, onSelect, content, index) }

internal fun assignmentBlock(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) { ActivityStep(activity, label, description, onSelect, content, index) }

/** The tutor card: who the tutor is, the greeting spoken in their voice, and on to the lesson. */
internal fun meetTutorBlock(
    lesson: Lesson, name: String, subtitle: String, greeting: String, member: FacultyMember, showBio: Boolean,
    viewModel: EduViewModel, content: @Composable () -> Unit, onDismiss: () -> Unit,
    trailing: @Composable (() -> Unit)?, index: Int, count: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) {
    // Keyed on the member, so the greeting is spoken once per tutor rather than on every
    // recomposition.
    LaunchedEffect(member.id) { viewModel.speakAsTutor(greeting, member.id) }
    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("MEET YOUR TEACHER", color = FgeColors.brand, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
        // The caller's content sits above the name; in this file that content is the tutor's
        // emoji.
        content()
        Text(name, color = FgeColors.brandDark, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        if (subtitle.isNotBlank()) Text(subtitle, color = Color.Gray, fontSize = 14.sp)
        Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            Text(greeting, Modifier.padding(16.dp), color = FgeColors.brandDark, fontSize = 15.sp, lineHeight = 22.sp)
        }
        // The bio belongs to the persona, so it shows only when the persona is presented.
        if (showBio) Text(member.bio, color = Color(0xFF4A5266), fontSize = 13.sp, lineHeight = 19.sp)
        // Names today's lesson under the greeting.
        Text("Today: ${lesson.title}", color = FgeColors.brandDark, fontSize = 14.sp)
        // An optional slot above the button; null draws nothing.
        trailing?.invoke()
        Button(
            onClick = onDismiss, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
        ) { Text("NICE TO MEET YOU", fontWeight = FontWeight.Bold) }
    }
}

/**
 * A step with only its label, instruction and NEXT when the content is empty.
 */
internal fun instructionOnlyBlock(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) { ActivityStep(activity, label, description, onSelect, content, index) }

/** The proof task: its own renderer moves on, so the step shows no Next of its own. */
internal fun proofTaskBlock(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) {
    // Keyed on index and activity, so state inside the task starts again when either changes.
    key(index, activity) {
        Column(Modifier.fillMaxSize()) {
            Text(
                label.uppercase(), Modifier.padding(start = 20.dp, top = 8.dp), color = FgeColors.brand,
                fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp,
            )
            // The renderer takes all of the remaining height with no outer scroll, so it controls
            // its own layout.
            Box(Modifier.weight(1f).fillMaxWidth()) { content() }
        }
    }
}

/** The spoken activity: listening stops before the step moves on. */
internal fun listenAndRepeatBlock(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    viewModel: EduViewModel, content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) {
    // Wraps onSelect so that NEXT stops listening and any syllable hold first, and a hold in
    // progress doesn't carry into the next step.
    ActivityStep(activity, label, description, {
        viewModel.cancelListening()
        viewModel.cancelSyllableHold()
        onSelect(it)
    }, content, index)
}

/**
 * Letter tracing runs inside the same step frame as the other activities.
 */
internal fun traceLetterBlock(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) { ActivityStep(activity, label, description, onSelect, content, index) }

/** A list of lessons: title, rows, subtitle and a start button. */
internal fun lessonListBlock(
    title: String, items: List<Lesson>, subtitle: String?, onFirst: (String) -> Unit, onSecond: (String) -> Unit,
    onThird: () -> Unit, onFourth: (String) -> Unit, onFifth: (String) -> Unit, content: @Composable () -> Unit,
    onSixth: (String) -> Unit, onSeventh: (String) -> Unit, first: Int, second: Int, third: Int,
    composer: Composer, changed: Int,
) = runComposable(composer, changed) {
    // Rows read "order. title", e.g. "2. Vowels".
    ListCard(title, items.map { "${it.order}. ${it.title}" }, subtitle, onFirst, onSecond, onThird, onFourth, content)
}

/** A list of activities: title, rows, subtitle and a start button. */
internal fun activityListBlock(
    title: String, items: List<Activity>, subtitle: String?, onFirst: (String) -> Unit, onSecond: (String) -> Unit,
    onThird: () -> Unit, onFourth: (String) -> Unit, onFifth: (String) -> Unit, content: @Composable () -> Unit,
    onSixth: (String) -> Unit, onSeventh: (String) -> Unit, first: Int, second: Int, third: Int,
    composer: Composer, changed: Int,
) = runComposable(composer, changed) {
    // Rows are numbered from 1 and show the type with underscores as spaces and a capital first
    // letter, e.g. "fill_the_vowel" becomes "Fill the vowel".
    ListCard(
        title, items.mapIndexed { i, a -> "${i + 1}. " + a.type.replace('_', ' ').replaceFirstChar { it.uppercase() } },
        subtitle, onFirst, onSecond, onThird, onFourth, content,
    )
}

/**
 * Like the other step blocks, it only runs ActivityStep on the given composer.
 */
internal fun classPeriodBlock13(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) { ActivityStep(activity, label, description, onSelect, content, index) }

internal fun classPeriodBlock14(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) { ActivityStep(activity, label, description, onSelect, content, index) }

internal fun classPeriodBlock15(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) { ActivityStep(activity, label, description, onSelect, content, index) }

/**
 * The completion summary: the lesson's place in its pack, the tutor's message (tap to hear it
 * again), the score, then the next lesson, graduation when the track is done, and the way back.
 */
internal fun completionSummaryBlock(
    title: String, subtitle: String, position: Int, total: Int, score: String, onOpen: () -> Unit,
    onPlay: (String) -> Unit, onClose: () -> Unit, isDone: Boolean, next: NextLessonDto?,
    onNext: (NextLessonDto) -> Unit, first: Int, second: Int, third: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) {
    Column(
        Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The position line shows only when a total above 0 is known.
        if (total > 0) Text("LESSON $position OF $total COMPLETE", color = FgeColors.brand, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text(title, color = FgeColors.brandDark, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        // Tapping the message speaks it again.
        Surface(onClick = { onPlay(subtitle) }, shape = RoundedCornerShape(14.dp), color = Color.White) {
            Text(subtitle, Modifier.padding(16.dp), color = FgeColors.brandDark, fontSize = 15.sp, textAlign = TextAlign.Center)
        }
        if (score.isNotBlank()) Text(score, color = FgeColors.goodGreen, fontWeight = FontWeight.SemiBold)
        // A next lesson gets its own button and graduation shows only when isDone; the Back button
        // is present in every case.
        if (next != null) {
            Button(
                onClick = { onNext(next) }, modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
            ) { Text("NEXT: ${next.title}", fontWeight = FontWeight.Bold) }
        }
        if (isDone) {
            Button(
                onClick = onOpen, modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = FgeColors.Gold),
            ) { Text("GRADUATE 🎓", fontWeight = FontWeight.Bold, color = FgeColors.brandDark) }
        }
        // Returns to the timetable through the caller's onBack.
        OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Back to timetable") }
    }
}

internal fun classPeriodBlock17(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) { ActivityStep(activity, label, description, onSelect, content, index) }

internal fun classPeriodBlock18(
    activity: Activity, label: String, description: String, onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit, index: Int, composer: Composer, changed: Int,
) = runComposable(composer, changed) { ActivityStep(activity, label, description, onSelect, content, index) }

// ── Renderers the blocks share ─────────────────────────────────────────────────────────

/** One step of the lesson: its label, instruction, body and NEXT. State restarts with each step. */
@Composable
private fun ActivityStep(
    activity: Activity,
    label: String,
    description: String,
    onSelect: (Activity) -> Unit,
    content: @Composable () -> Unit,
    index: Int,
) = key(index, activity) {
    // The body takes the remaining height and scrolls on its own, so NEXT stays at the bottom
    // however long the content is.
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label.uppercase(), color = FgeColors.brand, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
        if (description.isNotBlank()) {
            Text(description, color = FgeColors.brandDark, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp)
        }
        Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) { content() }
        // NEXT is enabled whatever the progress in the body, and hands the activity to onSelect.
        Button(
            onClick = { onSelect(activity) }, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
        ) { Text("NEXT", fontWeight = FontWeight.Bold) }
    }
}

/** Title (tap to hear), optional subtitle (tap to hear), rows (tap to hear) and START. */
@Composable
private fun ListCard(
    title: String,
    rows: List<String>,
    subtitle: String?,
    onRow: (String) -> Unit,
    onTitle: (String) -> Unit,
    onStart: () -> Unit,
    onSubtitle: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    // The whole card scrolls, and the caller's content, here the mascot, comes first.
    Column(
        Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        content()
        Surface(onClick = { onTitle(title) }, shape = RoundedCornerShape(14.dp), color = Color.White) {
            Text(title, Modifier.padding(16.dp), color = FgeColors.brandDark, fontSize = 16.sp, lineHeight = 23.sp)
        }
        if (subtitle != null) {
            // The subtitle uses a tap detector rather than a Surface. Keying pointerInput on the
            // text restarts the detector when the subtitle changes, so a tap speaks the current
            // text.
            Text(subtitle, Modifier.fillMaxWidth().pointerInput(subtitle) { detectTapGestures { onSubtitle(subtitle) } },
                color = Color.Gray, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        // Each row is a tappable white surface that hands its own text to onRow.
        rows.forEach { row ->
            Surface(onClick = { onRow(row) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color.White) {
                Text(row, Modifier.padding(12.dp), color = FgeColors.brandDark, fontSize = 14.sp)
            }
        }
        Button(
            onClick = onStart, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
        ) { Text("START", fontWeight = FontWeight.Bold) }
    }
}

/**
 * Pick rounds: the tutor says the round's target, the learner taps an option. A wrong pick gets a
 * gentle retry; the first try of each round is what counts.
 */
@Composable
private fun PickRounds(
    rounds: List<ActivityRound>,
    firstName: String,
    speak: (String) -> Unit,
    onScored: (Boolean) -> Unit,
    mascot: @Composable (Boolean) -> Unit,
    shown: (ActivityRound) -> String?,
    spoken: (ActivityRound) -> String,
) {
    // With no rounds it draws nothing; this guard also keeps rounds[r] in range.
    if (rounds.isEmpty()) return
    // The round index starts again whenever a new list of rounds arrives.
    var r by remember(rounds) { mutableIntStateOf(0) }
    // Feedback resets for each round, so a new round starts unanswered.
    var feedback by remember(rounds, r) { mutableStateOf<Feedback?>(null) }
    val round = rounds[r]
    val last = r == rounds.lastIndex
    // Fill-the-vowel rounds name their answer as the missing letter.
    val answer = round.correct ?: round.missing?.takeIf { it.isJsonPrimitive }?.asString
    // Speaks the round's prompt whenever the round changes.
    LaunchedEffect(rounds, r) { speak(spoken(round)) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Round ${r + 1} of ${rounds.size}", color = Color.Gray, fontSize = 12.sp)
        // Nothing is shown when the shown text is null; e.g. listen-and-tap rounds show no target,
        // only the options.
        shown(round)?.let { Text(it, color = FgeColors.brandDark, fontSize = 30.sp, fontWeight = FontWeight.Bold) }
        // Repeats the same prompt that was spoken when the round started.
        TextButton(onClick = { speak(spoken(round)) }) { Text("🔊 Hear it again") }
        (round.options ?: round.vowel_options).orEmpty().forEach { option ->
            val picked = feedback?.picked == option
            Button(
                onClick = {
                    if (feedback?.correct != true) {
                        // Once a round is answered correctly, further taps do nothing. The
                        // comparison ignores case, so "a" matches "A", and a null answer matches
                        // no option.
                        val ok = option.equals(answer, ignoreCase = true)
                        // Only the first pick in a round is scored; picks after a wrong one only
                        // update the feedback.
                        if (feedback == null) onScored(ok)
                        feedback = Feedback(option, ok)
                        // On the last round, a second line from Phrasing is added after the
                        // praise.
                        speak(
                            if (!ok) Phrasing.gentleRetry(firstName)
                            else if (last) Phrasing.correctAnswer(firstName) + " " + Phrasing.tapContinueLast(firstName)
                            else Phrasing.correctAnswer(firstName)
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = when {
                        // Only the picked option is coloured, green if right and red if wrong; the
                        // others keep the brand colour.
                        picked && feedback?.correct == true -> FgeColors.goodGreen
                        picked -> Color(0xFFE57373)
                        else -> FgeColors.brand
                    }
                ),
            ) { Text(option, fontSize = 20.sp) }
        }
        feedback?.let {
            // The mascot reacts to the latest pick, right or wrong.
            mascot(it.correct)
            Text(
                if (it.correct) "✓ ${it.picked}" else "✗ ${it.picked} — try again",
                color = if (it.correct) FgeColors.goodGreen else FgeColors.brandDark, fontWeight = FontWeight.SemiBold,
            )
            // NEXT ROUND appears only after a correct answer and not on the last round, where the
            // step's own NEXT moves on.
            if (it.correct && !last) {
                OutlinedButton(onClick = { r++ }, modifier = Modifier.fillMaxWidth()) { Text("NEXT ROUND") }
            }
        }
    }
}

/**
 * Letter tracing: each item's letter is traced with a finger over a drawing area (a null between
 * strokes) and checked with [TraceIntegrity]. A pass moves on; a miss clears the trace. The first
 * check of each letter is what counts.
 */
@Composable
private fun TraceLetters(items: List<ActivityItem>, firstName: String, speak: (String) -> Unit, onScored: (Boolean) -> Unit) {
    // With no items it draws nothing; the guard also keeps items[i] in range.
    if (items.isEmpty()) return
    var i by remember(items) { mutableIntStateOf(0) }
    // The points reset for each letter; a null marks the end of a stroke, so separate strokes are
    // not joined.
    val points = remember(items, i) { mutableStateListOf<Offset?>() }
    // The drawing area's size in pixels, handed to the check together with the points.
    var area by remember { mutableStateOf(Size.Zero) }
    // Whether this letter has passed; a pass disables CHECK until the next letter.
    var passed by remember(items, i) { mutableStateOf(false) }
    // The last line spoken for this letter; null means it hasn't been checked yet.
    var said by remember(items, i) { mutableStateOf<String?>(null) }
    val letter = itemLabel(items[i])
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Letter ${i + 1} of ${items.size}", color = Color.Gray, fontSize = 12.sp)
        // A square drawing area over a faint outline of the letter.
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).background(Color.White, RoundedCornerShape(14.dp))
                .semantics { contentDescription = "Trace $letter here" }
                .onSizeChanged { area = Size(it.width.toFloat(), it.height.toFloat()) }
                .pointerInput(items, i) {
                    // Each drag adds its positions, and the end of a drag appends a null, which
                    // the canvas uses to break the line.
                    detectDragGestures(onDragEnd = { points += null }) { change, _ -> points += change.position }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The faint letter is the guide to trace over; the canvas draws on top of it.
            Text(letter, color = FgeColors.brand.copy(alpha = 0.25f), fontSize = 200.sp, fontWeight = FontWeight.Bold)
            Canvas(Modifier.fillMaxSize()) {
                // Lines are drawn only between two consecutive non-null points, so a null splits
                // strokes; e.g. [a, b, null, c, d] draws a–b and c–d.
                points.zipWithNext().forEach { (a, b) ->
                    if (a != null && b != null) drawLine(FgeColors.brandDark, a, b, 10f, StrokeCap.Round)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A failed check clears the trace for another try, and a pass is kept until the index
            // moves on.
            Button(
                onClick = {
                    val ok = TraceIntegrity.evaluate(points, area).passed
                    // A letter's first check is the one still unanswered.
                    if (said == null) onScored(ok)
                    val line = if (ok) Phrasing.correctAnswer(firstName) else Phrasing.gentleRetry(firstName)
                    passed = ok
                    said = line
                    if (!ok) points.clear()
                    speak(line)
                },
                Modifier.weight(1f), enabled = !passed,
                colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
            ) { Text("CHECK") }
            // Clears the trace without checking or scoring.
            OutlinedButton(onClick = { points.clear() }, Modifier.weight(1f)) { Text("CLEAR") }
        }
        // The ✓ mark shows only once the letter has passed.
        said?.let {
            Text(
                if (passed) "✓ $it" else it,
                color = if (passed) FgeColors.goodGreen else FgeColors.brandDark, fontWeight = FontWeight.SemiBold,
            )
        }
        // NEXT LETTER needs a pass and isn't offered on the last letter, where the step's NEXT
        // moves on.
        if (passed && i < items.lastIndex) {
            OutlinedButton(onClick = { i++ }, modifier = Modifier.fillMaxWidth()) { Text("NEXT LETTER") }
        }
    }
}

/** Tap-and-hear: each item says itself when tapped. */
@Composable
private fun TapAndHear(items: List<ActivityItem>, speak: (String) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { item ->
            val label = itemLabel(item)
            // Speaks the hint if there is one, else the text, else the shown label.
            OutlinedButton(onClick = { speak(item.tts_hint ?: item.text ?: label) }, modifier = Modifier.fillMaxWidth()) {
                Text(label, fontSize = 22.sp, color = FgeColors.brandDark)
            }
        }
    }
}

/**
 * Listen and repeat: the tutor says each item, the learner holds to speak and is judged against
 * its expected text. Without a recogniser the items are only said aloud (DONE_NO_STT).
 */
@Composable
private fun RepeatItems(
    activity: Activity,
    viewModel: EduViewModel,
    firstName: String,
    speak: (String) -> Unit,
    onScored: (Boolean) -> Unit,
) {
    val items = activity.items.orEmpty()
    // With no items it draws nothing; the guard also keeps items[i] in range.
    if (items.isEmpty()) return
    val context = LocalContext.current
    val sttAvailable by viewModel.sttAvailable.collectAsStateWithLifecycle()
    val recognizerReady by viewModel.recognizerReady.collectAsStateWithLifecycle()
    val sttResult by viewModel.sttResult.collectAsStateWithLifecycle()
    val sylHeard by viewModel.sylHeard.collectAsStateWithLifecycle()
    // recognizerReady takes precedence: when it is true, syllable holds are used instead of
    // general speech recognition.
    val useSyllables = recognizerReady == true
    // Either path counts as a recogniser; with neither, the items are only spoken.
    val hasRecogniser = useSyllables || sttAvailable == true
    // Not keyed, so the index survives recomposition; the per-item state below is keyed on it and
    // resets when it moves on.
    var i by remember { mutableIntStateOf(0) }
    val item = items[i]
    // The text the learner is judged against, shown large and spoken when there is no hint.
    val expected = item.expected_text ?: itemLabel(item)
    var phase by remember(i) { mutableStateOf(RepeatPhase.PROMPTING) }
    var tried by remember(i) { mutableStateOf(false) }
    // The syllable sequence number seen when a hold starts; a result carrying this number came
    // before the hold and is ignored. It is -1 before any hold.
    var holdSeq by remember(i) { mutableIntStateOf(-1) }
    // A grant made from this screen goes straight to READY; a refusal leaves the phase at
    // NEED_MIC.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) phase = RepeatPhase.READY
    }

    // Runs for each new item and when recogniser availability changes: it speaks the item, then
    // picks the phase from the recogniser and the mic permission.
    LaunchedEffect(i, hasRecogniser) {
        speak(item.tts_hint ?: expected)
        val mic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        phase = when {
            !hasRecogniser -> RepeatPhase.DONE_NO_STT
            !mic -> RepeatPhase.NEED_MIC
            else -> RepeatPhase.READY
        }
    }
    // A transcript that arrives while checking decides the attempt.
    LaunchedEffect(sylHeard, sttResult, phase) {
        // Only the CHECKING phase judges; transcripts seen in other phases are left alone.
        if (phase != RepeatPhase.CHECKING) return@LaunchedEffect
        val heard = if (useSyllables) {
            // In syllable mode the result must be newer than the start of the hold, and the
            // matched syllable is preferred over the raw text.
            sylHeard?.takeIf { it.seq != holdSeq }?.let { it.syllable ?: it.raw } ?: return@LaunchedEffect
        } else {
            // In speech mode a blank transcript means keep waiting.
            sttResult.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        }
        // Both sides are normalised, and a match is equality or containment, e.g. "the cat sat"
        // contains "cat". An empty heard string never matches.
        val ok = normalise(heard).let { h -> h.isNotEmpty() && (h == normalise(expected) || h.contains(normalise(expected))) }
        // Only the first judged attempt at each item is scored.
        if (!tried) { tried = true; onScored(ok) }
        phase = if (ok) RepeatPhase.HEARD_GOOD else RepeatPhase.HEARD_RETRY
        speak(
            when {
                ok -> Phrasing.pronunciationGreat(firstName, expected)
                // Heard text that normalises to empty, such as punctuation alone, gets the
                // didn't-hear line.
                normalise(heard).isEmpty() -> Phrasing.micDidntHearRetry(firstName)
                else -> Phrasing.pronunciationHeardOther(firstName, heard, expected)
            }
        )
    }

    Column(
        Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("${i + 1} of ${items.size}", color = Color.Gray, fontSize = 12.sp)
        // The expected text is shown large, so the learner can read it as well as hear it.
        Text(expected, color = FgeColors.brandDark, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        TextButton(onClick = { speak(item.tts_hint ?: expected) }) { Text("🔊 Hear it again") }
        when (phase) {
            RepeatPhase.PROMPTING -> Text("Listen…", color = Color.Gray)
            RepeatPhase.NEED_MIC -> {
                Text("I need the microphone to hear you, $firstName.", color = FgeColors.brandDark)
                // Asks for the microphone again from within the step.
                Button(onClick = { micLauncher.launch(Manifest.permission.RECORD_AUDIO) }) { Text("Allow microphone") }
            }
            // A retry shows the same hold button as READY, with a prompt above it.
            RepeatPhase.READY, RepeatPhase.HOLDING, RepeatPhase.HEARD_RETRY -> {
                if (phase == RepeatPhase.HEARD_RETRY) Text("Try once more.", color = FgeColors.brandDark)
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = if (phase == RepeatPhase.HOLDING) FgeColors.goodGreen else FgeColors.brand,
                    modifier = Modifier.pointerInput(i, useSyllables) {
                        // onPress suspends for the whole press. The start sequence is recorded,
                        // the hold or listening starts on touch, tryAwaitRelease waits for lift or
                        // cancel, then it stops and the phase becomes CHECKING for the effect
                        // above.
                        detectTapGestures(onPress = {
                            holdSeq = viewModel.sylHeard.value?.seq ?: -1
                            phase = RepeatPhase.HOLDING
                            if (useSyllables) viewModel.beginSyllableHold(expected) else viewModel.startListening()
                            tryAwaitRelease()
                            if (useSyllables) viewModel.endSyllableHold() else viewModel.stopListening()
                            phase = RepeatPhase.CHECKING
                        })
                    },
                ) {
                    Text(
                        if (phase == RepeatPhase.HOLDING) Phrasing.listeningNow(firstName) else "HOLD TO SPEAK",
                        Modifier.padding(horizontal = 28.dp, vertical = 16.dp), color = Color.White, fontWeight = FontWeight.Bold,
                    )
                }
            }
            // CHECKING lasts until the effect above finds a transcript to judge.
            RepeatPhase.CHECKING -> Text("Checking…", color = Color.Gray)
            RepeatPhase.HEARD_GOOD -> Text("✓ Well said!", color = FgeColors.goodGreen, fontWeight = FontWeight.Bold)
            RepeatPhase.DONE_NO_STT -> Text(
                "Say it out loud after me. This device can't check speech, so listen and repeat.",
                color = FgeColors.brandDark, textAlign = TextAlign.Center,
            )
        }
        // NEXT WORD appears after a good attempt, or straight away without a recogniser; it is
        // never offered on the last item, where the step's NEXT moves on.
        if (i < items.lastIndex && (phase == RepeatPhase.HEARD_GOOD || phase == RepeatPhase.DONE_NO_STT)) {
            OutlinedButton(onClick = { i++ }, modifier = Modifier.fillMaxWidth()) { Text("NEXT WORD") }
        }
    }
}

/** The next pack of the pathway, offered when this pack is done. */
@Composable
private fun NudgeCard(nudge: CompletionNudge, onOpen: () -> Unit) {
    // Names the finished pack and the next one; the button opens the next pack through the caller.
    Card(
        Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = FgeColors.brand.copy(alpha = 0.08f)),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("You finished ${nudge.completedTitle}.", color = FgeColors.brandDark, fontWeight = FontWeight.SemiBold)
            Text("Up next: ${nudge.nextTitle}", color = FgeColors.brandDark)
            Button(
                onClick = onOpen, modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
            ) { Text("START ${nudge.nextTitle.uppercase()}") }
        }
    }
}

/**
 * The palette each confetti particle picks its colour from at random.
 */
private val CONFETTI_COLOURS = listOf(
    Color(0xFFFFB300), Color(0xFF42A5F5), Color(0xFFEF5350), Color(0xFF66BB6A), Color(0xFFAB47BC),
)

/** Falling confetti over the completion summary. */
@Composable
private fun Confetti(modifier: Modifier) {
    // 40 particles whose random values are drawn once and kept, so only the animation clock
    // changes from frame to frame.
    val particles = remember {
        List(40) {
            ConfettiParticle(
                Random.nextFloat(), Random.nextFloat() * 6f + 4f, CONFETTI_COLOURS[Random.nextInt(CONFETTI_COLOURS.size)],
                Random.nextFloat() * 0.5f + 0.55f, Random.nextFloat(), Random.nextFloat() * 24f + 8f,
                Random.nextFloat() * 2f + 0.8f,
            )
        }
    }
    // A clock from 0 to 1 that loops every 4 seconds at constant speed.
    val t by rememberInfiniteTransition(label = "confetti").animateFloat(
        0f, 1f, infiniteRepeatable(tween(4000, easing = LinearEasing)), label = "confettiT",
    )
    Canvas(modifier) {
        // Progress is the clock times the particle's speed plus its phase, modulo 1, so faster
        // particles fall more often in each 4-second loop.
        particles.forEach { p ->
            val prog = (t * p.speed + p.phase) % 1f
            val sway = sin((prog + p.phase) * p.swayFreq * 2f * PI).toFloat() * p.swayAmp
            // y runs from 20 px above the top to 20 px below the bottom, e.g. at a height of 1000
            // a progress of 0.5 gives y = 0.5 × 1040 − 20 = 500; sway shifts x sideways.
            drawCircle(p.color, p.size, Offset(p.xFrac * size.width + sway, prog * (size.height + 40) - 20))
        }
    }
}

/** The mascot state a lesson's `lumi_triggers` names for [key], by state name or asset name. */
private fun lumiFor(lesson: Lesson, key: String, fallback: LumiState): LumiState =
    lesson.lumi_triggers?.get(key)?.let { v ->
        LumiState.entries.firstOrNull { it.name.equals(v, true) || it.rawName == v || it.rawName == "lumi_$v" }
    } ?: fallback

/** The tutor's opening line for an activity that carries no instruction of its own. */
private fun introPhrase(activity: Activity, firstName: String): String = when (activity.type) {
    "tap_and_hear" -> Phrasing.activityIntroTapAndHear(firstName, activity.items.orEmpty().size)
    "listen_and_tap" -> Phrasing.activityIntroListenAndTap(firstName, activity.items.orEmpty().size)
    "fill_the_vowel" -> Phrasing.activityIntroFillTheVowel(firstName)
    "listen_and_repeat" -> Phrasing.activityIntroListenAndRepeat(firstName)
    else -> ""
}

/**
 * The first non-null of label, letter, text and expected text; empty if all four are null.
 */
private fun itemLabel(item: ActivityItem): String =
    item.label ?: item.letter ?: item.text ?: item.expected_text ?: ""

/**
 * Lower-cases, keeps letters, digits and spaces, then trims and collapses runs of spaces, e.g. "
 * Hello,  World! " becomes "hello world".
 */
private fun normalise(s: String): String =
    s.lowercase().filter { it.isLetterOrDigit() || it == ' ' }.trim().replace(Regex("\\s+"), " ")

/** A preview lesson's content as plain text: strings as they are, arrays and objects line by line. */
private fun contentText(e: JsonElement?): String = when {
    // A null or JSON null gives an empty string.
    e == null || e.isJsonNull -> ""
    // A primitive gives its string form.
    e.isJsonPrimitive -> e.asString
    // Arrays and object values are handled recursively, one per line; object keys are dropped.
    e.isJsonArray -> e.asJsonArray.joinToString("\n") { contentText(it) }
    else -> e.asJsonObject.entrySet().joinToString("\n") { contentText(it.value) }
}
