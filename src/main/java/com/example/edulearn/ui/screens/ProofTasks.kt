/*
 * Renders the hands-on "prove it" step of a lesson. ProofTaskHost picks a renderer by the task's
 * type, fills {name} into its text and gives every renderer the same spoken pass line. Each
 * renderer keeps its own remembered Compose state (answers, feedback lines, a passed flag). On a
 * button press it hands that state to a plain top-level check function, which writes feedback and
 * the passed flag back, speaks the pass line and records the pass through
 * EduViewModel.recordProofTaskPass. Grading is local: word counts, capitalised sentences, ticked
 * sections, loose text matching, case-insensitive choice matching and numeric comparisons between
 * fields. onPassed is called only from a continue button shown after a pass, or after a short
 * delay when a task has nothing to do.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.edulearn.data.network.Activity
import com.example.edulearn.data.network.ActivityItem
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.ui.theme.FgeColors
import com.example.edulearn.ui.viewmodels.EduViewModel
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.delay

/**
 * Background of FeedbackCard when the result is not a pass; a pass uses a tinted goodGreen
 * instead.
 */
private val WarmBg = Color(0xFFFFF3E0)

/**
 * The proof types the renderer below knows how to draw. Anything NOT in this
 * set gets a "coming soon" state that moves on by itself.
 */
val RENDERABLE_PROOF_TYPES = setOf(
    "write_a_document",
    "checklist_proof",
    "case_study",
    "roleplay_dialogue",
    "build_artifact"
)

/** Words and phrases that suggest a written document contains a given section. */
private val SECTION_CUES = mapOf(
    "greeting" to listOf("dear", "hello", "to whom", "hi "),
    "job_named" to listOf("position", "role", "job", "vacancy", "applying for"),
    "why_fit" to listOf("because", "i am a good fit", "suited", "right for", "i can"),
    "what_you_bring" to listOf("experience", "i have", "skills", "i bring", "i can offer"),
    "courteous_close" to listOf("thank you", "look forward", "regards", "sincerely", "yours"),
    "signature" to listOf("sincerely", "regards", "yours", "name:"),
    "contact" to listOf("phone", "email", "@", "call me", "reach me"),
    "date" to listOf(
        "20", "january", "february", "march", "april", "may", "june", "july",
        "august", "september", "october", "november", "december"
    ),
    "subject" to listOf("subject:", "re:", "regarding"),
    "what_you_sell" to listOf("sell", "offer", "product", "service"),
    "who_for" to listOf("customers", "people who", "for ", "target"),
    "how_you_make_money" to listOf("charge", "price", "income", "revenue", "earn", "money from"),
    "what_it_costs" to listOf("cost", "expenses", "spend", "buy"),
    "what_could_go_wrong" to listOf("risk", "could go wrong", "if ", "problem", "challenge")
)

/** The main host for rendering the appropriate proof task based on type. */
@Composable
fun ProofTaskHost(
    proofTask: Activity,
    lesson: Lesson,
    firstName: String,
    viewModel: EduViewModel,
    speakTutor: (String) -> Unit,
    onPassed: () -> Unit
) {
    // Fills the learner's first name into lesson text.
    fun sub(s: String?): String = s.orEmpty().replace("{name}", firstName)

    // Built once here and passed to every renderer, so each task type speaks the same line when
    // its check succeeds.
    val passLine = "That's it, $firstName — you didn't just learn it, you did it. That stays with you. Let's move on."

    // The branches match RENDERABLE_PROOF_TYPES. checklist_proof and case_study share
    // StructuredProof, but the first reads proofTask.items and the second proofTask.questions.
    // Each blank instruction falls back to a type-specific default.
    when (proofTask.type) {
        "write_a_document" -> WriteADocumentProof(
            proofTask = proofTask,
            lesson = lesson,
            firstName = firstName,
            instruction = sub(proofTask.instruction_template).ifBlank { "Now do it for real, $firstName." },
            brief = sub(proofTask.brief),
            viewModel = viewModel,
            speakTutor = speakTutor,
            passLine = passLine,
            onPassed = onPassed
        )

        "checklist_proof" -> StructuredProof(
            proofTask = proofTask,
            lesson = lesson,
            firstName = firstName,
            instruction = sub(proofTask.instruction_template).ifBlank { "Work through this, $firstName." },
            scenario = sub(proofTask.scenario),
            items = proofTask.items ?: emptyList(),
            viewModel = viewModel,
            speakTutor = speakTutor,
            passLine = passLine,
            onPassed = onPassed
        )

        "case_study" -> StructuredProof(
            proofTask = proofTask,
            lesson = lesson,
            firstName = firstName,
            instruction = sub(proofTask.instruction_template).ifBlank { "Read this and answer, $firstName." },
            scenario = sub(proofTask.scenario),
            items = proofTask.questions ?: emptyList(),
            viewModel = viewModel,
            speakTutor = speakTutor,
            passLine = passLine,
            onPassed = onPassed
        )

        "roleplay_dialogue" -> RoleplayDialogueProof(
            proofTask = proofTask,
            lesson = lesson,
            firstName = firstName,
            instruction = sub(proofTask.instruction_template).ifBlank { "Handle this, $firstName." },
            viewModel = viewModel,
            speakTutor = speakTutor,
            passLine = passLine,
            onPassed = onPassed
        )

        "build_artifact" -> BuildArtifactProof(
            proofTask = proofTask,
            lesson = lesson,
            firstName = firstName,
            instruction = sub(proofTask.instruction_template).ifBlank { "Build it, $firstName." },
            brief = sub(proofTask.brief),
            viewModel = viewModel,
            speakTutor = speakTutor,
            passLine = passLine,
            onPassed = onPassed
        )

        else -> LaunchedEffect(proofTask) {
            // Short pause so the "coming soon" text is seen before the step is skipped; the effect
            // is keyed on proofTask, so a different unrenderable task restarts the timer.
            delay(600)
            onPassed()
        }.also {
            // LaunchedEffect returns Unit, so also only adds this message box to the same
            // composition as the timer.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("This task is coming soon — moving on…", color = Color.Gray)
            }
        }
    }
}

// ---- scenario substitution -------------------------------------------------
// Only {name} is substituted; a null template becomes an empty string.
private fun substituteName(firstName: String, s: String?): String =
    (s ?: "").replace("{name}", firstName)

/**
 * Shared top banner: a pill reading "PROVE IT · badge" tinted with color, then the instruction
 * centred below it; the role-play screen passes its own purple.
 */
@Composable
private fun ProofHeader(
    badge: String,
    instruction: String,
    color: Color = FgeColors.brand,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Surface(shape = RoundedCornerShape(999.dp), color = color.copy(alpha = 0.12f)) {
            Text(
                "  PROVE IT  ·  $badge  ",
                Modifier.padding(vertical = 6.dp),
                color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            instruction, color = FgeColors.brandDark, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 23.sp,
        )
    }
}

/**
 * Draws nothing for a blank scenario, so callers can pass an empty string instead of checking
 * first.
 */
@Composable
private fun ScenarioCard(text: String) {
    if (text.isBlank()) return
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF6F7FB)),
    ) {
        Text(text, Modifier.padding(16.dp), color = Color(0xFF33415A), fontSize = 14.sp, lineHeight = 20.sp)
    }
}

/**
 * Result card used by every renderer: headline chosen by passed, then one bullet per line; an
 * empty list gives a headline-only card.
 */
@Composable
private fun FeedbackCard(passed: Boolean, lines: List<String>, firstName: String) {
    Card(
        Modifier.fillMaxWidth(),
        shape  = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (passed) FgeColors.goodGreen.copy(alpha = 0.12f) else WarmBg
        )
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(
                text     = if (passed) "Passed — well done, $firstName." else "Not quite yet, $firstName — close, though.",
                color    = if (passed) FgeColors.goodGreen else FgeColors.brandDark,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            lines.forEach { line ->
                Spacer(Modifier.height(4.dp))
                Text("• $line", color = Color(0xFF4A5266), fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}

/**
 * Turns a rubric key into a label, for example "what_you_sell" becomes "What you sell"; only the
 * first character is upper-cased.
 */
private fun prettySection(s: String): String =
    s.trim().replace('_', ' ').replace('-', ' ')
        .let { it.replaceFirstChar { c -> c.uppercase() } }

/**
 * Hint only: a section counts as present when any cue is a substring of the lower-cased text, so a
 * cue can match inside a longer word.
 */
private fun sectionLooksPresent(section: String, text: String): Boolean {
    // Unknown sections fall back to words of their own name longer than two letters, for example
    // "call_to_action" gives "call" and "action".
    val cues = SECTION_CUES[section] ?: section.lowercase().split('_', '-', ' ').filter { it.length > 2 }
    return cues.any { it.isNotBlank() && text.lowercase().contains(it) }
}

/**
 * Counts whitespace-separated tokens that hold at least one letter or digit, so a lone dash is not
 * a word. Blank text splits to one empty token and counts 0.
 */
private fun wordCount(text: String): Int =
    text.trim().split(Regex("\\s+")).count { w -> w.any { it.isLetterOrDigit() } }

/** Counts sentences (split on . ? ! or newline) with at least six letters, all of them capitals. */
private fun allCapsSentenceCount(text: String): Int =
    text.split(Regex("[.!?\\n]+")).count { s ->
        val letters = s.filter { it.isLetter() }
        // Six letters at least, so short acronyms such as "OK" are not counted.
        // A script without case (Hindi, Arabic, Chinese) reads the same in lower case, so it is
        // never taken for capitals.
        letters.length >= 6 && letters == letters.uppercase() && letters != letters.lowercase()
    }

// ══════════════════════════════════════════════════════════════════════════
// WRITE A DOCUMENT
// ══════════════════════════════════════════════════════════════════════════

/**
 * Writing task: holds the written answer, counts its words, lets the student
 * tick the required sections, checks the work against the rubric and shows feedback.
 */
@Composable
private fun WriteADocumentProof(
    proofTask: Activity,
    lesson: Lesson,
    firstName: String,
    instruction: String,
    brief: String,
    viewModel: EduViewModel,
    speakTutor: (String) -> Unit,
    passLine: String,
    onPassed: () -> Unit
) {
    // Rubric defaults when missing: no required sections, at least 60 words, no upper limit, and
    // capitalised sentences are checked.
    val rubric = proofTask.rubric
    val sections = rubric?.must_include_sections ?: emptyList()
    val minWords = rubric?.min_words ?: 60
    val maxWords = rubric?.max_words
    val noAllCaps = rubric?.no_all_caps_sentences ?: true

    // Text, feedback and passed are kept as MutableState objects, not only delegated vars, so
    // reviewWriting and updateSectionCheck can read and write them outside composition.
    val textState = remember { mutableStateOf("") }
    var text by textState
    // Ticks keyed by section name; a section never ticked has no entry and counts as unticked.
    val checked = remember { mutableStateMapOf<String, Boolean>() }
    val feedbackState = remember { mutableStateOf<List<String>>(emptyList()) }
    val feedback by feedbackState
    val passedState = remember { mutableStateOf(false) }
    val passed by passedState

    // Keyed on Unit, so the instruction is spoken once when the screen enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) { speakTutor(instruction) }

    // Recomputed on every recomposition from the current text; the counter label and the grading
    // both use this value.
    val words = wordCount(text)
    // With no required sections, all() on the empty list gives true, so the tick rule never
    // blocks.
    val allChecked = sections.all { checked[it] == true }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        ProofHeader("WRITE IT", instruction)

        // Brief for the document.
        if (brief.isNotBlank()) {
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = FgeColors.brand.copy(alpha = 0.07f))
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                    Icon(
                        Icons.Default.Description,
                        contentDescription = null,
                        tint = FgeColors.brand,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(brief, color = FgeColors.brandDark, fontSize = 14.sp, lineHeight = 20.sp)
                }
            }
        }

        // Once passed, edits are ignored twice over: the field is disabled and onValueChange drops
        // any change.
        OutlinedTextField(
            value = text,
            onValueChange = { if (!passed) text = it },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 200.dp),
            enabled = !passed,
            placeholder = { Text("Write it here, $firstName…") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences
            ),
            minLines = 7
        )

        // Live word count with the rubric's bounds.
        Text(
            text = buildString {
                append("$words words")
                // For example, 45 words with a minimum of 60 shows "45 words · at least 60". 72
                // words with a maximum of 150 shows "72 words ✓ · keep under 150".
                append(if (words < minWords) " · at least $minWords" else " ✓")
                // The upper limit is only displayed here; going over it turns nothing red, but
                // reviewWriting still reports it.
                if (maxWords != null) append(" · keep under $maxWords")
            },
            color = if (words >= minWords) FgeColors.goodGreen else Color.Gray,
            fontSize = 12.sp
        )

        // Self-checklist — one tick per required section.
        if (sections.isNotEmpty()) {
            Text("Make sure you included:", color = FgeColors.brandDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // Each required section gets a checkbox that the student ticks, plus a green icon when
            // the text seems to contain it.
            sections.forEach { section ->
                val looksPresent = sectionLooksPresent(section, text)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Changes go through updateSectionCheck, which ignores them after a pass so
                    // the ticks stay as graded.
                    Checkbox(
                        checked = checked[section] == true,
                        onCheckedChange = { updateSectionCheck(checked, section, passedState, it) }
                    )
                    Text(prettySection(section), modifier = Modifier.weight(1f), color = FgeColors.brandDark)
                    // This hint comes from the text alone and is independent of the tick. Passing
                    // needs the tick (allChecked).
                    if (looksPresent) {
                        Icon(
                            Icons.Default.CheckCircle,
                            contentDescription = "looks present",
                            tint = FgeColors.goodGreen,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
            }
        }

        // Shown after a check has produced issues, or after a pass, when feedback holds the saved
        // message.
        if (feedback.isNotEmpty() || passed) FeedbackCard(passed, feedback, firstName)

        // words and allChecked are the values from this composition, so the grade matches what the
        // counter and checkboxes show.
        Button(
            onClick = {
                // Grades the writing against the rubric and records the result.
                reviewWriting(
                    words, minWords, maxWords, noAllCaps, sections, allChecked, speakTutor, passLine,
                    viewModel, lesson, textState, passedState, feedbackState
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !passed,
            colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand)
        ) { Text(if (passed) "Done ✓" else "Check my work", fontWeight = FontWeight.Bold) }

        // Passing does not advance by itself; the learner leaves through this button, which calls
        // onPassed.
        if (passed) {
            Button(
                onClick = onPassed,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = FgeColors.goodGreen)
            ) { Text("Got it — continue", fontWeight = FontWeight.Bold) }
        }

        Spacer(Modifier.height(8.dp))
    }
}

/**
 * These read and write helpers touch only .value of snapshot state, so a write from a click
 * handler recomposes whatever reads that state.
 */
private fun readText(text: MutableState<String>): String = text.value

private fun writeText(text: MutableState<String>, value: String) { text.value = value }

private fun readFeedback(feedback: MutableState<List<String>>): List<String> = feedback.value

private fun writeFeedback(feedback: MutableState<List<String>>, list: List<String>) { feedback.value = list }

private fun readPassed(passed: MutableState<Boolean>): Boolean = passed.value

private fun writePassed(passed: MutableState<Boolean>, value: Boolean) { passed.value = value }

/**
 * Writes the tick only while the task is not yet passed; after that the map is frozen.
 */
private fun updateSectionCheck(
    checks: SnapshotStateMap<String, Boolean>,
    section: String,
    passed: MutableState<Boolean>,
    ticked: Boolean
) {
    if (!readPassed(passed)) {
        checks[section] = ticked
    }
}

/**
 * Collects every failing rule, not just the first, so the learner sees all fixes at once. For
 * example, 40 words against a minimum of 60 plus one all-capitals sentence gives two bullets, in
 * the order the rules are checked.
 */
private fun reviewWriting(
    words: Int,
    minWords: Int,
    maxWords: Int?,
    noAllCaps: Boolean,
    sections: List<*>,
    allChecked: Boolean,
    speakTutor: (String) -> Unit,
    passLine: String,
    viewModel: EduViewModel,
    lesson: Lesson,
    textState: MutableState<String>,
    passedState: MutableState<Boolean>,
    feedbackState: MutableState<List<String>>
) {
    val issues = mutableListOf<String>()
    if (words < minWords) {
        issues.add("Write a bit more — aim for at least $minWords words.")
    }
    if (maxWords != null && words > maxWords) {
        issues.add("That's longer than needed — trim it under $maxWords words.")
    }
    // Reads the live text from textState rather than taking it as a parameter; any one capitalised
    // sentence of six or more letters fails this rule.
    if (noAllCaps && allCapsSentenceCount(readText(textState)) > 0) {
        issues.add("Use normal sentence case — whole sentences in CAPITALS read as shouting.")
    }
    // sections is only tested for emptiness here; the per-section state arrives already folded
    // into allChecked.
    if (sections.isNotEmpty() && !allChecked) {
        issues.add("Tick each part once you've put it in.")
    }
    // On a pass the flag locks the inputs, the feedback becomes the saved message and the trimmed
    // text is recorded with the lesson title.
    if (issues.isEmpty()) {
        writePassed(passedState, true)
        writeFeedback(feedbackState, listOf("Saved to your Skills Passport. You can reuse this — it's yours."))
        speakTutor(passLine)
        viewModel.recordProofTaskPass(lesson, lesson.title, readText(textState).trim())
    } else {
        writeFeedback(feedbackState, issues)
    }
}

/**
 * An item is multiple choice when it has at least one option or its kind is "choice" or "mcq";
 * everything else is typed.
 */
private fun isChoiceItem(it: ActivityItem): Boolean {
    val opts = it.options
    return (opts != null && opts.isNotEmpty()) || it.kind == "choice" || it.kind == "mcq"
}

// Passes on a loose match with any accepted answer, otherwise on enough keyword hits.
private fun freeShortPasses(answer: String, accepts: List<String>?, keywords: List<String>?): Boolean {
    // Comparison is on the trimmed, lower-cased answer; accepted answers and keywords get the same
    // treatment.
    val a = answer.trim().lowercase()
    if (a.isBlank()) return false
    if (accepts != null && accepts.isNotEmpty()) {
        // For example, the answer "call the manager" matches the accepted "manager" by
        // containment, and the answer "manager" matches the accepted "call the manager" the other
        // way round.
        if (accepts.any { t ->
                val x = t.trim().lowercase()
                // Blank entries are skipped because contains("") is always true; the two-way
                // contains also lets a fragment of an accepted answer pass, but not a single letter.
                x.isNotEmpty() && (a == x || a.contains(x) || (a.length > 1 && x.contains(a)))
            }
        ) return true
    }
    // Keywords are checked only when no accepted answer matched, and this branch always returns.
    if (keywords != null && keywords.isNotEmpty()) {
        val hits = keywords.count { k ->
            val x = k.trim().lowercase()
            x.isNotEmpty() && a.contains(x)
        }
        // About a third of the keywords must appear, at least one: 6 keywords need 2 hits, 2
        // keywords need 1.
        return hits >= max(1, keywords.size / 3)
    }
    // Reached only when no accepted answer matched and there are no keywords. With neither list,
    // any non-blank answer passes; with accepted answers but no keywords, it fails.
    return accepts == null || accepts.isEmpty()
}

/**
 * An unanswered item fails. A match is a case-insensitive equality with correct or with any entry
 * of correct_any; with neither set, no choice passes.
 */
private fun choicePasses(selected: String?, item: ActivityItem): Boolean {
    if (selected == null) return false
    item.correct?.let { if (selected.equals(it, true)) return true }
    item.correct_any?.let { if (it.any { c -> c.equals(selected, true) }) return true }
    return false
}

private fun readScored(scored: MutableState<Map<String, Boolean>>): Map<String, Boolean> = scored.value

private fun writeScored(scored: MutableState<Map<String, Boolean>>, value: Map<String, Boolean>) {
    scored.value = value
}

/** "Check" submission: score every item, store the results, and record a pass once enough items pass. */
private fun checkStructuredAnswers(
    items: List<ActivityItem>,
    threshold: Double,
    speakTutor: (String) -> Unit,
    passLine: String,
    viewModel: EduViewModel,
    lesson: Lesson,
    ids: List<String>,
    answers: SnapshotStateMap<String, String>,
    scored: MutableState<Map<String, Boolean>>,
    passed: MutableState<Boolean>,
) {
    // ids is parallel to items, so index i gives the key used to store that item's answer. A typed
    // item with no answer is graded as "", which fails.
    val map = items.mapIndexed { i, it ->
        val key = ids[i]
        val passedItem = if (isChoiceItem(it)) choicePasses(answers[key], it)
        else freeShortPasses(answers[key] ?: "", it.accepts, it.accepts_keywords)
        key to passedItem
    }.toMap()
    // Results are stored even on a failed check, so the feedback card can list the items that
    // missed.
    writeScored(scored, map)
    val passCount = map.values.count { it }
    // Rounded up, so 4 items at threshold 0.6 give ceil(2.4) = 3 required passes.
    val needed = ceil(items.size * threshold).toInt()
    // When too few pass, passed stays false and the check button stays available to try again.
    if (items.isNotEmpty() && passCount >= needed) {
        writePassed(passed, true)
        speakTutor(passLine)
        viewModel.recordProofTaskPass(lesson, null, null)
    } else if (items.isEmpty()) {
        // nothing to score -> treat as passed
        writePassed(passed, true)
        speakTutor(passLine)
        viewModel.recordProofTaskPass(lesson, null, null)
    }
}

/**
 * Checklist and case-study proof: a scenario, then one answer per item, picked from its options
 * or typed, scored by [checkStructuredAnswers].
 */
@Composable
private fun StructuredProof(
    proofTask: Activity,
    lesson: Lesson,
    firstName: String,
    instruction: String,
    scenario: String,
    items: List<ActivityItem>,
    viewModel: EduViewModel,
    speakTutor: (String) -> Unit,
    passLine: String,
    onPassed: () -> Unit,
) {
    // Keyed on items so ids are rebuilt for a new list; an item without id gets "item" plus its
    // index, which keeps keys stable across recompositions.
    val ids = remember(items) { items.mapIndexed { i, it -> it.id ?: "item$i" } }
    // Answers keyed by item id: for a choice item the chosen option text, for a typed item the raw
    // text.
    val answers = remember { mutableStateMapOf<String, String>() }
    val scored = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val passed = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { speakTutor(instruction) }

    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Only the badge differs between the two types; scenario and items were already chosen by
        // ProofTaskHost.
        ProofHeader(if (proofTask.type == "case_study") "CASE STUDY" else "CHECKLIST", instruction)
        ScenarioCard(scenario)
        items.forEachIndexed { i, item ->
            val key = ids[i]
            // The prompt falls back to text, then label; when all are null, substituteName turns
            // it into an empty string, so only the number shows.
            Text(
                "${i + 1}. ${substituteName(firstName, item.prompt ?: item.text ?: item.label)}",
                color = FgeColors.brandDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            // Each option is a tappable surface; the chosen one is the option whose text equals
            // the stored answer, so two identical option texts would both light up.
            if (isChoiceItem(item)) {
                item.options.orEmpty().forEach { option ->
                    val chosen = answers[key] == option
                    Surface(
                        onClick = { if (!readPassed(passed)) answers[key] = option },
                        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                        color = if (chosen) FgeColors.brand.copy(alpha = 0.12f) else Color.White,
                        border = BorderStroke(1.dp, if (chosen) FgeColors.brand else Color(0xFFE2E5EC)),
                    ) { Text(option, Modifier.padding(12.dp), color = FgeColors.brandDark, fontSize = 14.sp) }
                }
            } else {
                OutlinedTextField(
                    value = answers[key].orEmpty(),
                    onValueChange = { if (!readPassed(passed)) answers[key] = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !readPassed(passed),
                    placeholder = { Text("Your answer…") },
                )
            }
        }

        // Shown once the answers have been checked; the lines name the items to look at again.
        if (readScored(scored).isNotEmpty() || readPassed(passed)) {
            // Only items scored false are listed; for example, a miss on the second item gives
            // "Look again at question 2.".
            val misses = items.indices.filter { readScored(scored)[ids[it]] == false }
            FeedbackCard(
                readPassed(passed),
                if (readPassed(passed)) emptyList() else misses.map { "Look again at question ${it + 1}." },
                firstName,
            )
        }

        if (!readPassed(passed)) {
            // A task without pass_threshold needs 60% of its items.
            Button(
                onClick = {
                    checkStructuredAnswers(
                        items, proofTask.pass_threshold ?: 0.6, speakTutor, passLine, viewModel,
                        lesson, ids, answers, scored, passed,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
            ) { Text("Check my answers", fontWeight = FontWeight.Bold) }
        } else {
            Button(
                onClick = onPassed,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = FgeColors.goodGreen),
            ) { Text("Got it — continue", fontWeight = FontWeight.Bold) }
        }
        Spacer(Modifier.height(8.dp))
    }
}

// Role-play dialogue proof: walks the learner through the dialogue nodes, then shows
// the feedback and submit controls. ProofHeader and FeedbackCard are declared elsewhere in this file.
@Composable
private fun RoleplayDialogueProof(
    proofTask: Activity,
    lesson: Lesson,
    firstName: String,
    instruction: String,
    viewModel: EduViewModel,
    speakTutor: (String) -> Unit,
    passLine: String,
    onPassed: () -> Unit,
) {
    // Nodes indexed by id; if two nodes share an id, associateBy keeps the last one.
    val nodeMap = remember(proofTask) { proofTask.nodes.orEmpty().associateBy { it.id } }
    // The dialogue starts at the node with id "start" if there is one, otherwise at the first
    // node; with no nodes it is null.
    val startId = remember(proofTask) {
        proofTask.nodes?.firstOrNull { it.id == "start" }?.id
            ?: proofTask.nodes?.firstOrNull()?.id
    }
    val passTerminals = proofTask.pass_terminals.orEmpty()
    // For example "hiring_manager" is shown as "Hiring manager"; without a role the label is
    // "Other person".
    val npcRole = proofTask.npc_role?.replace('_', ' ')
        ?.replaceFirstChar { it.uppercase() } ?: "Other person"

    // currentId is the only navigation state; choosing a reply moves it to another node id.
    var currentId by remember { mutableStateOf(startId) }
    var reflection by remember { mutableStateOf("") }
    var passed by remember { mutableStateOf(false) }

    val node = currentId?.let { nodeMap[it] }
    // Covers an empty node list and a choice that points to an id missing from nodeMap; the
    // learner is moved on after 500 ms.
    if (startId == null || node == null) {
        // Malformed role-play: move on instead of leaving the learner stuck.
        LaunchedEffect(Unit) { delay(500); onPassed() }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("This roleplay is being fixed — moving on…", color = Color.Gray)
        }
        return
    }
    // A node ends the dialogue when it is marked terminal or has no choices to offer.
    val isTerminal = node.terminal != null || node.choices.isNullOrEmpty()
    // A node counts as a pass through its own terminal value "pass" or through its id being listed
    // in pass_terminals.
    val isPass = node.terminal == "pass" || (currentId in passTerminals)

    LaunchedEffect(Unit) { speakTutor(instruction) }
    // Runs again each time currentId changes; changing node within the 250 ms delay cancels the
    // pending line. Terminal nodes are not spoken.
    LaunchedEffect(currentId) {
        val n = currentId?.let { nodeMap[it] }
        if (!n?.npc.isNullOrBlank() && n?.terminal == null) {
            delay(250)
            speakTutor("$npcRole says: ${n?.npc}")
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Purple marks every role-play element on this screen: badge, label, speaker name and the
        // other person's card.
        ProofHeader("ROLE-PLAY", instruction, Color(0xFF6A1B9A))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Forum, null, Modifier.size(18.dp), tint = Color(0xFF6A1B9A))
            Spacer(Modifier.width(6.dp))
            Text("Talking with: $npcRole", color = Color(0xFF6A1B9A),
                fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }

        // The other person's line
        if (!node.npc.isNullOrBlank()) {
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF3E5F5)),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(npcRole.uppercase(), color = Color(0xFF6A1B9A),
                        fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("“${node.npc}”", color = FgeColors.brandDark, fontSize = 15.sp,
                        lineHeight = 21.sp)
                }
            }
        }

        if (!isTerminal) {
            Text("What do you say, $firstName?", color = FgeColors.brandDark,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // A choice without a target leaves currentId as it is, so tapping it changes nothing.
            node.choices.orEmpty().forEach { c ->
                Surface(
                    onClick = { currentId = c.to ?: currentId },
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                    color = Color.White, border = BorderStroke(1.dp, Color(0xFFE2E5EC)),
                ) {
                    Text(c.text, Modifier.padding(14.dp), color = FgeColors.brandDark,
                        fontSize = 14.sp, lineHeight = 20.sp)
                }
            }
        } else {
            // The node's reflection prompt, when non-blank, becomes the only bullet; otherwise the
            // card shows just the headline.
            val message = buildList {
                node.reflection?.takeIf { it.isNotBlank() }?.let(::add)
            }
            FeedbackCard(isPass, message, firstName)
            // A passing end offers an optional reflection and a Submit button; a failing end
            // offers only a retry.
            if (isPass) {
                if (!node.reflection.isNullOrBlank()) {
                    OutlinedTextField(
                        value = reflection,
                        onValueChange = { if (!passed) reflection = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !passed,
                        placeholder = {
                            Text(
                                "In your own words — what did you notice?",
                                color = Color.Gray,
                            )
                        },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                        ),
                        minLines = 2,
                    )
                }
                if (!passed) {
                    // With a reflection prompt, Submit needs at least 3 non-space characters, for
                    // example "ok!" is enough.
                    val ready = node.reflection.isNullOrBlank() ||
                        reflection.trim().length >= 3
                    // Records a line starting with "Roleplay: " followed by the reflection, or a
                    // default sentence when it is blank, and locks the reflection field.
                    Button(
                        onClick = {
                            passed = true
                            speakTutor(passLine)
                            viewModel.recordProofTaskPass(
                                lesson,
                                lesson.title,
                                "Roleplay: " + reflection
                                    .ifBlank { "I chose the respectful way." },
                            )
                        },
                        enabled = ready, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
                    ) { Text("Submit", fontWeight = FontWeight.Bold) }
                } else {
                    // After submitting, this button is the only way forward and calls onPassed.
                    Button(
                        onClick = onPassed, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = FgeColors.goodGreen),
                    ) { Text("Saved ✓", fontWeight = FontWeight.Bold) }
                }
            } else {
                // Restarts from the first node and clears the reflection so another path can be
                // tried.
                Button(
                    onClick = { currentId = startId; reflection = "" },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
                ) { Text("Try another way", fontWeight = FontWeight.Bold) }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Build task: one text box per required field, checked against the spec's constraints; on a pass,
 * all fields are saved as one labelled text.
 */
@Composable
private fun BuildArtifactProof(
    proofTask: Activity,
    lesson: Lesson,
    firstName: String,
    instruction: String,
    brief: String,
    viewModel: EduViewModel,
    speakTutor: (String) -> Unit,
    passLine: String,
    onPassed: () -> Unit,
) {
    // Without a spec there are no fields and no constraints, which leads to the automatic skip
    // below.
    val spec = proofTask.spec
    val fields = spec?.required_fields ?: emptyList()
    val constraints = spec?.constraints ?: emptyList()

    // Field values keyed by field name; a field never typed into has no entry and reads as "".
    val values = remember { mutableStateMapOf<String, String>() }
    val feedback = remember { mutableStateOf<List<String>>(emptyList()) }
    val passed = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { speakTutor(instruction) }

    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        ProofHeader("BUILD IT", instruction)
        if (brief.isNotBlank()) {
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = FgeColors.brand.copy(alpha = 0.07f)),
            ) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
                    Icon(Icons.Filled.Build, null, Modifier.size(20.dp), tint = FgeColors.brand)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        brief,
                        color = FgeColors.brandDark,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
        }

        // With no fields to fill there is nothing to check, so the step moves on after 600 ms.
        if (fields.isEmpty()) {
            // Nothing to fill in: advance automatically after a short pause.
            Text("This builder isn't ready yet — moving on.", color = Color.Gray)
            LaunchedEffect(Unit) { delay(600); onPassed() }
        } else {
            for (field in fields) {
                Column {
                    Text(prettySection(field), color = FgeColors.brandDark,
                        fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    Spacer(Modifier.height(4.dp))
                    val cur = values[field].orEmpty()
                    OutlinedTextField(
                        value = cur,
                        onValueChange = { onFieldChanged(values, field, passed, it) },
                        enabled = !passedOf(passed),
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Type your answer…") },
                        singleLine = false,
                        minLines = 2,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    )
                }
            }

            // Shown after a failed check with its issues, or after a pass with the saved message.
            if (feedbackOf(feedback).isNotEmpty() || passedOf(passed)) {
                FeedbackCard(passedOf(passed), feedbackOf(feedback), firstName)
            }

            if (!passedOf(passed)) {
                // checkProof receives the live state objects, so its writes to passed and feedback
                // recompose this screen.
                Button(
                    onClick = {
                        checkProof(fields, constraints, speakTutor, passLine, viewModel, lesson, values, passed, feedback)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
                ) { Text("I BUILT THIS ✨", fontWeight = FontWeight.ExtraBold) }
            } else {
                // Advances to the next step; onPassed is not called on pass by itself.
                Button(
                    onClick = onPassed,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = FgeColors.goodGreen),
                ) { Text("YES — SEE THE ANSWER KEY 🔑", fontWeight = FontWeight.ExtraBold) }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

// Top-level proof-task helpers: the checks that decide whether a filled-in artifact passes,
// the value resolution they rely on, and the small feedback and state accessors.
private fun feedbackOf(fb: MutableState<List<String>>): List<String> = fb.value
/**
 * Plain accessors over snapshot state, letting checkProof and the composable share one feedback
 * list and one locked flag.
 */
private fun setFeedback(fb: MutableState<List<String>>, v: List<String>) { fb.value = v }
private fun passedOf(p: MutableState<Boolean>): Boolean = p.value
private fun setPassed(p: MutableState<Boolean>, v: Boolean) { p.value = v }
// Turns a constraint token into a number: a literal, a total over all fields,
// a field's item count, or the first number found in a field.
private fun resolveToken(fields: List<String>, values: SnapshotStateMap<String, String>, token: String): Double? {
    // Tokens resolve in order: a numeric literal, then the two totals, then an item count, then a
    // field's first number. So "10" is always the number 10.
    val t = token.trim()
    t.toDoubleOrNull()?.let { return it }
    when {
        // For example "total_words" is the sum of word counts over every field, blank fields
        // adding 0.
        t == "total_words" ->
            return fields.sumOf { wordCount(values[it].orEmpty()) }.toDouble()
        t == "total_lines" ->
            return fields.sumOf { nonBlankLineCount(values[it].orEmpty()) }.toDouble()
        // For example "steps_items" or "steps_count" becomes the number of non-blank lines in the
        // field steps, when steps is a field.
        t.endsWith("_items") || t.endsWith("_count") -> {
            val base = t.removeSuffix("_items").removeSuffix("_count")
            // When the base is not a field, the token falls through and may still match a field
            // with the full name.
            if (base in fields) return nonBlankLineCount(values[base].orEmpty()).toDouble()
        }
    }
    // A field with no number in it gives null, and constraintFailure then skips that constraint.
    if (t in fields) return firstNumberIn(values[t].orEmpty())
    return null
}
private fun constraintFailure(fields: List<String>, values: SnapshotStateMap<String, String>, c: String): String? {
    // Accepts only "left op right" where each side has no spaces, for example "price > cost".
    // Anything else, such as "price > cost * 2", is skipped as if it passed.
    val m = Regex("^\\s*(\\S+)\\s*(<=|>=|==|<|>)\\s*(\\S+)\\s*$").find(c) ?: return null
    val (aTok, op, bTok) = m.destructured
    val a = resolveToken(fields, values, aTok) ?: return null   // can't evaluate -> don't block
    val b = resolveToken(fields, values, bTok) ?: return null
    // "==" compares doubles exactly, so 3 and 3.0 are equal but 0.1 + 0.2 against 0.3 is not.
    val ok = when (op) { "<" -> a < b; "<=" -> a <= b; ">" -> a > b; ">=" -> a >= b; "==" -> a == b; else -> true }
    if (ok) return null
    // A field name is shown as its label; another left token just has underscores replaced. For
    // example, a failing "total_words <= 150" reads "total words should be at most 150." and
    // "price > cost" reads "Price should be more than Cost.".
    val aName = if (aTok in fields) prettySection(aTok) else aTok.replace('_', ' ')
    val bName = if (bTok in fields) prettySection(bTok) else bTok
    return "$aName should be ${opWord(op)} $bName."
}
/**
 * lockedRef is the passed flag: once true, field edits are dropped.
 */
private fun onFieldChanged(values: SnapshotStateMap<String, String>, field: String, lockedRef: MutableState<Boolean>, v: String) {
    if (!lockedRef.value) values[field] = v
}
private fun checkProof(
    fields: List<String>,
    constraints: List<String>,
    speakTutor: (String) -> Unit,
    passLineSpoken: String,
    viewModel: EduViewModel,
    lesson: Lesson,
    values: SnapshotStateMap<String, String>,
    lockedRef: MutableState<Boolean>,
    feedbackRef: MutableState<List<String>>
) {
    val issues = mutableListOf<String>()
    // Whitespace-only values count as blank, and all blank fields are named in a single issue.
    val blanks = fields.filter { (values[it].orEmpty()).isBlank() }
    if (blanks.isNotEmpty()) issues += "Fill in: ${blanks.joinToString(", ") { prettySection(it) }}."
    // Constraints run only when every field is filled, so a missing value is reported as a blank
    // and not as a failed comparison.
    if (blanks.isEmpty()) {
        constraints.forEach { c -> constraintFailure(fields, values, c)?.let { issues += it } }
    }
    // Any issue keeps the task open, and the issues replace the previous feedback.
    if (issues.isEmpty()) {
        setPassed(lockedRef, true)
        setFeedback(feedbackRef, listOf("Saved to your Skills Passport — this is yours to use and improve."))
        speakTutor(passLineSpoken)
        // Each field becomes an upper-cased label line followed by its trimmed value, with a blank
        // line between fields, for example "PRICE\n12\n\nCOST\n8".
        val artifact = fields.joinToString("\n\n") { "${prettySection(it).uppercase()}\n${values[it].orEmpty().trim()}" }
        viewModel.recordProofTaskPass(lesson, lesson.title, artifact)
    } else {
        setFeedback(feedbackRef, issues)
    }
}

/** Lines that hold something other than whitespace. */
private fun nonBlankLineCount(text: String): Int = text.lines().count { it.isNotBlank() }

/** The first number written in the text, such as 12 or 3.5, or null when there is none. */
private fun firstNumberIn(text: String): Double? =
    Regex("-?\\d+(\\.\\d+)?").find(text)?.value?.toDoubleOrNull()

/** A comparison operator in words, for feedback such as "Price should be at least Cost." */
private fun opWord(op: String): String = when (op) {
    "<" -> "less than"
    "<=" -> "at most"
    ">" -> "more than"
    ">=" -> "at least"
    else -> "equal to"
}
