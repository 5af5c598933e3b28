/*
 * Drives the practice-assignment flow. On first composition it asks the view model to load the
 * next assignment and the student's past submissions, then renders from the collected flows one of
 * five views: a result, the assignment card, an all-done note, a failure with Retry, or a spinner.
 * A pending result replaces the assignment card until the student taps on. That clears the draft
 * and the result and reloads the next assignment. The draft answer and the last submit error live
 * in remembered local state, so they survive recomposition but not leaving the screen.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.edulearn.data.LoadState
import com.example.edulearn.data.network.AssignmentDto
import com.example.edulearn.data.network.AssignmentResultDto
import com.example.edulearn.ui.theme.FgeColors
import com.example.edulearn.ui.viewmodels.EduViewModel

/**
 * Practice assignments: the next one to write, its score and feedback once submitted, and the
 * student's past submissions.
 */
@Composable
fun AssignmentsScreen(viewModel: EduViewModel, onBack: () -> Unit) {
    val next by viewModel.nextAssignment.collectAsStateWithLifecycle()
    val result by viewModel.assignmentResult.collectAsStateWithLifecycle()
    val submitting by viewModel.assignmentSubmitting.collectAsStateWithLifecycle()
    val mine by viewModel.mySubmissions.collectAsStateWithLifecycle()
    // The draft is trimmed only when it is sent; the word counter below works on the untrimmed
    // text.
    var body by remember { mutableStateOf("") }
    // Set by the submit call's failure callback and cleared on any edit, so an old message goes
    // away as soon as the student types again.
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so both loads run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadNextAssignment()
        viewModel.loadMyAssignments()
    }

    Scaffold(containerColor = FgeColors.softBg, topBar = { BrandTopBar("Assignments", onBack) }) { inner ->
        LazyColumn(
            modifier = Modifier.padding(inner).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // One item holds whichever of result, assignment, all-done note, failure or spinner
            // applies; past submissions follow as separate items.
            item {
                // Copied to a local so the non-null check below can smart-cast it; a delegated
                // property can't be smart-cast.
                val r = result
                // A result takes priority over the loaded assignment, so right after a submit the
                // score shows even though the next assignment hasn't been reloaded yet.
                when (val s = next) {
                    is LoadState.Loaded -> when {
                        // Moving on clears the draft and the result before reloading, so this
                        // branch isn't taken again and the new assignment opens with an empty
                        // field.
                        r != null -> ResultCard(r) {
                            body = ""
                            viewModel.clearAssignmentResult()
                            viewModel.loadNextAssignment()
                        }
                        // A loaded response with no next assignment means all are done; passed and
                        // total come from that same response, e.g. "passed 3 of 5".
                        s.data.next == null -> Text(
                            "All done — you have passed ${s.data.passed} of ${s.data.total} assignments.",
                            color = FgeColors.brandDark,
                        )
                        else -> AssignmentCard(
                            assignment = s.data.next!!,
                            body = body,
                            onBody = { body = it; error = null },
                            submitting = submitting,
                            error = error,
                            onSubmit = {
                                viewModel.submitAssignment(s.data.next!!.slug, body.trim()) { error = it }
                            },
                        )
                    }
                    is LoadState.Failed -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // A failed load of the next assignment replaces only this item; past
                        // submissions below still show.
                        Text("Couldn’t load your assignment.", fontWeight = FontWeight.SemiBold)
                        // Retry reloads only the next assignment; the past-submissions list keeps
                        // whatever it last loaded.
                        Button(onClick = { viewModel.loadNextAssignment() }) { Text("Retry") }
                    }
                    else -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        // Any state other than Loaded or Failed, such as the first load in
                        // progress, shows a spinner.
                        CircularProgressIndicator(color = FgeColors.brand)
                    }
                }
            }
            // The header and rows are added only when at least one past submission exists, so an
            // empty history shows nothing at all.
            if (mine.isNotEmpty()) {
                item { Text("PAST SUBMISSIONS", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                // Rows have no explicit key, so each row is tied to its position in the list
                // rather than to a particular submission.
                items(
                    count = mine.size,
                    key = null,
                    contentType = ItemContentTypeFunction(NullContentType, mine),
                ) { i -> PastRow(mine[i]) }
            }
        }
    }
}

/**
 * Stateless: the text, the submitting flag and the error all come from the caller, and edits go
 * back through onBody.
 */
@Composable
private fun AssignmentCard(
    assignment: AssignmentDto,
    body: String,
    onBody: (String) -> Unit,
    submitting: Boolean,
    error: String?,
    onSubmit: () -> Unit,
) {
    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(16.dp)) {
            Text(assignment.title, color = FgeColors.brandDark, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(assignment.prompt, fontSize = 14.sp, lineHeight = 20.sp)
            // Each rubric line becomes a grey bullet; an empty rubric adds nothing.
            assignment.rubric.forEach { Text("• $it", color = Color.Gray, fontSize = 13.sp) }
            Spacer(Modifier.height(10.dp))
            // Disabled while a submission is in flight, so the text can't change under a send that
            // has already started.
            OutlinedTextField(
                value = body,
                onValueChange = onBody,
                label = { Text("Your answer") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                enabled = !submitting,
            )
            // Splits on runs of whitespace and drops blank pieces, e.g. "  two words " splits into
            // "", "two", "words", "" and counts 2.
            val words = body.split(Regex("\\s+")).count { it.isNotBlank() }
            // The counter shows only when the assignment sets a minimum; it turns green at or
            // above the minimum, but it does not block submitting.
            if (assignment.minWords > 0) {
                Text(
                    "$words / ${assignment.minWords} words",
                    color = if (words >= assignment.minWords) FgeColors.goodGreen else Color.Gray,
                    fontSize = 12.sp,
                )
            }
            // The error text comes from the caller and sits just above the button.
            error?.let { Text(it, color = Color(0xFFB4502F), fontSize = 13.sp) }
            Spacer(Modifier.height(10.dp))
            // An empty answer can't be sent, and a send in flight can't be repeated.
            Button(
                onClick = onSubmit,
                enabled = !submitting && body.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
            ) {
                // While submitting, a small white spinner replaces the Submit label.
                if (submitting) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("Submit")
            }
        }
    }
}

/**
 * A passed result gets a light green card, any other result a white one; the score is shown out of
 * 5 either way.
 */
@Composable
private fun ResultCard(r: AssignmentResultDto, onNext: () -> Unit) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (r.passed) FgeColors.goodGreen.copy(alpha = 0.12f) else Color.White,
        ),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                (if (r.passed) "Passed" else "Keep working") + " — score ${r.score}/5",
                color = FgeColors.brandDark, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
            // The feedback and each of its parts may be absent; missing parts are skipped rather
            // than shown empty.
            r.feedback?.summary?.let { Text(it, fontSize = 14.sp, lineHeight = 20.sp) }
            r.feedback?.strengths?.forEach { Text("✓ $it", color = FgeColors.goodGreen, fontSize = 13.sp) }
            r.feedback?.improve?.forEach { Text("→ $it", color = Color(0xFF8A6D00), fontSize = 13.sp) }
            Spacer(Modifier.height(10.dp))
            // This button is the only way out of the result view; it runs the caller's
            // reset-and-reload.
            Button(onClick = onNext, colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand)) {
                Text("Next assignment")
            }
        }
    }
}

/**
 * One line per past submission: its name on the left taking the spare width, its score on the
 * right.
 */
@Composable
private fun PastRow(r: AssignmentResultDto) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Turns the assignment's slug into a title: hyphens become spaces and the first letter is
        // upper-cased, e.g. "short-essay" becomes "Short essay"; a missing name shows
        // "Assignment".
        Text(
            (r.assignment ?: "Assignment").replace('-', ' ').replaceFirstChar { it.uppercase() },
            modifier = Modifier.weight(1f), color = FgeColors.brandDark, fontSize = 14.sp,
        )
        // The score is green for a pass and amber otherwise, matching the result card's colours.
        Text(
            "${r.score}/5", fontWeight = FontWeight.Bold,
            color = if (r.passed) FgeColors.goodGreen else Color(0xFF8A6D00),
        )
    }
}
