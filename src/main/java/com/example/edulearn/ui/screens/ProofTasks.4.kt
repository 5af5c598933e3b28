package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.edulearn.data.network.Activity
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.ui.theme.FgeColors
import com.example.edulearn.ui.viewmodels.EduViewModel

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
    val rubric = proofTask.rubric
    val sections = rubric?.must_include_sections ?: emptyList()
    // With no rubric the defaults apply: at least 60 words, no upper limit, and the all-caps check
    // on.
    val minWords = rubric?.min_words ?: 60
    val maxWords = rubric?.max_words
    val noAllCaps = rubric?.no_all_caps_sentences ?: true

    var text by remember { mutableStateOf("") }
    // Keyed by the section string. An absent key counts as unticked.
    val checked = remember { mutableStateMapOf<String, Boolean>() }
    var feedback by remember { mutableStateOf<List<String>>(emptyList()) }
    var passed by remember { mutableStateOf(false) }

    // The Unit key speaks the instruction once when this enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { speakTutor(instruction) }

    val words = wordCount(text)
    // all() on an empty list is true, so a rubric with no sections never blocks on the checklist.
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

        // Edits are dropped after passing, as well as the field being disabled, so the graded text
        // cannot change.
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
                // The tick shows once the minimum is reached, even if the text is over the
                // maximum. The upper bound is only shown, and it is enforced when the work is
                // checked.
                append(if (words < minWords) " · at least $minWords" else " ✓")
                if (maxWords != null) append(" · keep under $maxWords")
            },
            color = if (words >= minWords) FgeColors.goodGreen else Color.Gray,
            fontSize = 12.sp
        )

        // Self-checklist — one tick per required section.
        if (sections.isNotEmpty()) {
            Text("Make sure you included:", color = FgeColors.brandDark, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            sections.forEach { section ->
                val looksPresent = sectionLooksPresent(section, text)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = checked[section] == true,
                        onCheckedChange = { if (!passed) checked[section] = it }
                    )
                    Text(prettySection(section), modifier = Modifier.weight(1f), color = FgeColors.brandDark)
                    // This hint comes from the text alone and is independent of the tick. Passing
                    // needs both the tick (allChecked) and the same text check in the grader.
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

        // Once passed, the card stays visible and shows the success line.
        if (feedback.isNotEmpty() || passed) FeedbackCard(passed, feedback, firstName)

        Button(
            onClick = {
                // Grades the writing against the rubric and records the result.
                val msgs = mutableListOf<String>()
                if (words < minWords) {
                    // Under and over are exclusive, and the minimum is tested first. If a rubric
                    // sets min above max, only the "more detail" message can appear.
                    msgs += "Needs more detail — aim for at least $minWords words (you have $words)."
                } else if (maxWords != null && words > maxWords) {
                    msgs += "Too detailed — keep it under $maxWords words (you have $words)."
                }
                val missing = sections.filter { !sectionLooksPresent(it, text) }
                if (missing.isNotEmpty()) msgs += "Didn't cover: ${missing.joinToString(", ")}."
                if (noAllCaps) {
                    // Counts words whose letters number at least 3 and are all uppercase, so "I",
                    // "OK" and "Q4" never count. Empty pieces from leading whitespace have no
                    // letters and are skipped. "THIS is GREAT" gives 2 and fails.
                    val allCapsWords = text.split(Regex("\\s+")).count { word ->
                        val letters = word.filter { it.isLetter() }
                        letters.length >= 3 && letters.all { it.isUpperCase() }
                    }
                    if (allCapsWords >= 2) msgs += "Too much shouting in CAPITALS — use sentence case."
                }
                if (!allChecked) msgs += "Tick every checklist box honestly."
                val ok = msgs.isEmpty()
                feedback = if (ok) listOf("Well done, brilliant writers 🤝") else msgs
                if (ok) {
                    // Setting passed disables the field, the checkboxes and this button. The award
                    // block below therefore runs once for as long as this remembered state lives.
                    passed = true
                    speakTutor(passLine)
                    // take(150) keeps at most the first 150 characters of the summary, and shorter
                    // summaries are kept whole.
                    viewModel.dailyNotes.value = "Great, well done — ${lesson.summary.take(150)}"
                    viewModel.trackEvent("DOCUMENT_PASSED", "competency=${lesson.competencyTitle}; words=$words")
                    viewModel.awardXp(15)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !passed,
            colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand)
        ) { Text(if (passed) "Done ✓" else "Check my work", fontWeight = FontWeight.Bold) }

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
