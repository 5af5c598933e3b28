/*
 * Shows a free-text assignment screen that takes its word minimum, keywords and required parts
 * from the activity's rubric and lets the learner write, submit and, after a failing mark, retry.
 * When the screen opens, a stored submission for the same artifact id ends the activity at once.
 * Otherwise a live word count enables Submit. Submit grades the text through AssignmentGrader,
 * saves it through AssignmentStore, speaks feedback and shows a result card. Three state values
 * link the stages: the text, a submitted flag that hides Submit and locks the field, and the
 * grading result that drives the card and its buttons.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.edulearn.data.AssignmentGrader
import com.example.edulearn.data.AssignmentStore
import com.example.edulearn.data.network.Activity
import com.example.edulearn.ui.theme.FgeColors

/**
 * Open-ended assignment activity. Renders a brief with its required parts
 * and a multi-line free-text box. On submit it scores the answer against the
 * rubric (minimum words + required keywords) via [AssignmentGrader], shows the
 * score and feedback, stores the submission, and reports the outcome up.
 */
@Composable
fun AssignmentActivity(
    activity: Activity,
    instruction: String,
    firstName: String,
    speak: (String) -> Unit,
    tutorLabel: String,
    onFinished: (score: Int, total: Int) -> Unit,
) {
    val ctx = LocalContext.current
    val specRubric = activity.rubric
    // If the rubric or its min_words is null, the minimum is 30 words. Missing keywords or parts
    // become empty lists, so the grader gets no keywords and the parts list is hidden.
    val minWords = specRubric?.min_words ?: 30
    val keywords = specRubric?.required_keywords ?: emptyList()
    val requiredParts = specRubric?.required_parts ?: emptyList()
    // Every "{name}" in the brief is replaced with the first name. A null brief becomes empty, and
    // the Brief card below is then skipped because it is drawn only for non-blank text.
    val brief = (activity.brief ?: "").replace("{name}", firstName)
    // When artifact_id is null, the key is built from the activity's hashCode. The startup lookup
    // and the save on submit both use this one value, so they refer to the same stored entry.
    val artifactId = activity.artifact_id ?: "assignment-${activity.hashCode()}"

    // The answer text and the submitted flag use rememberSaveable and survive configuration
    // changes. The grading result below uses plain remember and does not.
    var text by rememberSaveable { mutableStateOf("") }
    var submitted by rememberSaveable { mutableStateOf(false) }
    // Transient result shown right after submit; not saved across recreation.
    var result by remember { mutableStateOf<AssignmentGrader.Result?>(null) }

    // A previously stored submission reports the activity as finished.
    LaunchedEffect(Unit) {
        // A stored passing submission (lookup skips failed ones) reports the activity as finished
        // with full credit (1/1). Keyed on Unit, this check runs once when the screen enters
        // composition.
        if (AssignmentStore.lookup(ctx, artifactId)?.score != null) {
            onFinished(1, 1)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 999.dp corner radius is far larger than the chip's height, so both ends are fully
        // rounded into a pill.
        Surface(shape = RoundedCornerShape(999.dp), color = AssignAccent.copy(alpha = 0.18f)) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.AutoMirrored.Filled.Assignment, null, Modifier.size(16.dp), tint = AssignBrandDark)
                Spacer(Modifier.width(6.dp))
                Text(
                    "ASSIGNMENT · from $tutorLabel",
                    color = AssignBrandDark, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(instruction, color = AssignBrandDark, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(14.dp))

        if (brief.isNotBlank()) {
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFF6F7FB)),
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Text("Brief", color = AssignBrand, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(brief, color = Color(0xFF33415A), fontSize = 14.sp, lineHeight = 20.sp)
                    if (requiredParts.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Text("Your submission must include:", color = AssignBrand, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        requiredParts.forEach { part ->
                            Row(verticalAlignment = Alignment.Top) {
                                Text("•  ", color = AssignBrand)
                                Text(part, color = Color(0xFF33415A), fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
        }

        // Answer box.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
            enabled = !submitted,
            placeholder = { Text("Write your answer here…") },
            minLines = 6,
        )
        // The text is split on runs of whitespace and blank pieces are dropped, so leading or
        // trailing spaces add no words. For example, "  hello  world " splits into "", "hello",
        // "world", "" and counts as 2; an empty box counts as 0.
        val wordCount = text.split(Regex("\\s+")).count { it.isNotBlank() }
        Spacer(Modifier.height(4.dp))
        // The counter turns green at the same threshold (wordCount >= minWords) that enables the
        // Submit button.
        Text(
            "$wordCount / $minWords words (minimum)",
            color = if (wordCount >= minWords) FgeColors.goodGreen else Color.Gray,
            fontSize = 12.sp,
        )

        Spacer(Modifier.height(14.dp))
        // Submit exists only while nothing has been submitted. Setting submitted to true removes
        // it and also disables the text field above.
        if (!submitted) {
            // The click grades first, because the score and pass flag go into both the saved
            // record and the spoken line. The submission is saved whether it passed or failed, and
            // its timestamp is whole seconds since the epoch.
            Button(
                onClick = {
                    val r = AssignmentGrader.grade(text, minWords, keywords)
                    result = r
                    submitted = true
                    // Persist the submission for this artifact.
                    AssignmentStore.save(
                        ctx, artifactId,
                        AssignmentStore.Submission(
                            artifactId,
                            tutorLabel,
                            text,
                            r.score,
                            r.passed,
                            System.currentTimeMillis() / 1000L,
                        ),
                    )
                    // Spoken feedback.
                    speak(
                        if (r.passed) "Good submission, $firstName. ${r.passLine}"
                        else "Thanks for your effort, $firstName. ${r.retryLine}"
                    )
                },
                enabled = wordCount >= minWords,
                colors = ButtonDefaults.buttonColors(containerColor = AssignBrand),
            ) { Text("Submit") }
        }

        // The result card appears only after Submit has set result in this composition. It
        // disappears again when Try again clears result.
        result?.let { r ->
            Spacer(Modifier.height(18.dp))
            // The card is tinted green for a pass and with the accent colour for a fail, matching
            // the header chip.
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (r.passed) FgeColors.goodGreen.copy(alpha = 0.12f)
                    else AssignAccent.copy(alpha = 0.18f)
                ),
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (r.passed) {
                            Icon(Icons.Filled.CheckCircle, null, Modifier.size(20.dp), tint = FgeColors.goodGreen)
                            Spacer(Modifier.width(8.dp))
                            // The score is shown out of 5. A pass adds a check icon; a fail shows
                            // the mark with a prompt to keep working.
                            Text("Passed — ${r.score}/5", color = AssignBrandDark, fontWeight = FontWeight.Bold)
                        } else {
                            Text("Mark: ${r.score}/5 — keep working", color = AssignBrandDark, fontWeight = FontWeight.Bold)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(r.feedbackLine, color = Color(0xFF33415A), fontSize = 13.sp, lineHeight = 19.sp)
                    // Missing keywords are listed only for a failing result. A pass hides them
                    // even if some were missing.
                    if (r.missingKeywords.isNotEmpty() && !r.passed) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Missing key ideas: ${r.missingKeywords.joinToString(", ")}",
                            color = Color(0xFF8A6D00), fontSize = 12.sp,
                        )
                    }
                }
            }

            Spacer(Modifier.height(18.dp))
            // A pass continues with full credit; otherwise the learner can
            // try again or continue without credit.
            if (r.passed) {
                // Continuing after a pass reports full credit, 1 out of 1, which matches what the
                // startup check reports for a stored submission.
                Button(
                    onClick = { onFinished(1, 1) },
                    colors = ButtonDefaults.buttonColors(containerColor = AssignBrand),
                ) { Text("Continue") }
            } else {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Try again clears both the submitted flag and the result. The field unlocks
                    // with the previous text kept, the card disappears and Submit comes back, so
                    // the learner can edit and resubmit.
                    OutlinedButton(
                        onClick = {
                            submitted = false
                            result = null
                        },
                    ) { Text("Try again") }
                    Spacer(Modifier.width(10.dp))
                    // Continuing after a fail reports 0 out of 1, ending the activity without
                    // credit. The failing submission has already been saved at submit time.
                    Button(
                        onClick = { onFinished(0, 1) },
                        colors = ButtonDefaults.buttonColors(containerColor = AssignBrand),
                    ) { Text("Continue") }
                }
            }
        }
    }
}

/**
 * These private aliases map the theme's brand, dark brand and accent colours to the names used
 * throughout this screen.
 */
private val AssignBrand = FgeColors.brand
private val AssignBrandDark = FgeColors.brandDark
private val AssignAccent = FgeColors.brandAccent
