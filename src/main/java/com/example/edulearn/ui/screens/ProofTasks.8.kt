package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import kotlinx.coroutines.delay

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
    // A null spec, or a spec with null lists, is treated as having no fields and no constraints.
    val spec = proofTask.spec
    val fields = spec?.required_fields ?: emptyList()
    val constraints = spec?.constraints ?: emptyList()

    // These states are remembered without keys, so typed answers, feedback and the pass flag
    // survive recomposition for as long as this call stays in the composition.
    val values = remember { mutableStateMapOf<String, String>() }
    val feedback = remember { mutableStateOf<List<String>>(emptyList()) }
    val passed = remember { mutableStateOf(false) }

    // Keyed on Unit, so the instruction is spoken once when the screen enters composition, not
    // again on recomposition or when the instruction changes.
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

        // With no required fields there is nothing to submit, so this branch advances without user
        // input.
        if (fields.isEmpty()) {
            // Nothing to fill in: advance automatically after a short pause.
            Text("This builder isn't ready yet — moving on.", color = Color.Gray)
            // Runs once when this branch enters composition. If the branch leaves composition
            // before the 600 ms pause ends, the effect is cancelled and onPassed is not called.
            LaunchedEffect(Unit) { delay(600); onPassed() }
        } else {
            for (field in fields) {
                Column {
                    Text(prettySection(field), color = FgeColors.brandDark,
                        fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    Spacer(Modifier.height(4.dp))
                    // Fields the user has not typed in yet read as an empty string.
                    val cur = values[field].orEmpty()
                    // Once the artifact has passed, the input is disabled, so the answers can no
                    // longer be edited.
                    OutlinedTextField(
                        value = cur,
                        onValueChange = { updateFieldValue(values, field, passed, it) },
                        enabled = !artifactPassed(passed),
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Type your answer…") },
                        singleLine = false,
                        minLines = 2,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                    )
                }
            }

            // The card is also shown on a pass with empty feedback, so a success state is always
            // visible.
            if (artifactFeedback(feedback).isNotEmpty() || artifactPassed(passed)) {
                FeedbackCard(artifactPassed(passed), artifactFeedback(feedback), firstName)
            }

            // The submit button is replaced once the artifact passes. After that, the only way
            // onward in this branch is the button below.
            if (!artifactPassed(passed)) {
                Button(
                    onClick = {
                        submitArtifact(fields, constraints, speakTutor, passLine, viewModel, lesson, values, passed, feedback)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
                ) { Text("I BUILT THIS ✨", fontWeight = FontWeight.ExtraBold) }
            } else {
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
