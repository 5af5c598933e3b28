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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.edulearn.data.network.Activity
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.ui.theme.FgeColors
import com.example.edulearn.ui.viewmodels.EduViewModel
import kotlinx.coroutines.delay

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
    // Duplicate node ids collapse here: associateBy keeps the last node with a given id.
    val nodeMap = remember(proofTask) { proofTask.nodes.orEmpty().associateBy { it.id } }
    // Prefers the node whose id is "start", else the first node; null only when there are no
    // nodes.
    val startId = remember(proofTask) {
        proofTask.nodes?.firstOrNull { it.id == "start" }?.id
            ?: proofTask.nodes?.firstOrNull()?.id
    }
    val passTerminals = proofTask.pass_terminals.orEmpty()
    // For example "shop_keeper" becomes "Shop keeper"; a missing role falls back to "Other
    // person".
    val npcRole = proofTask.npc_role?.replace('_', ' ')
        ?.replaceFirstChar { it.uppercase() } ?: "Other person"

    var currentId by remember { mutableStateOf(startId) }
    var reflection by remember { mutableStateOf("") }
    var passed by remember { mutableStateOf(false) }

    val node = currentId?.let { nodeMap[it] }
    // Also covers a choice pointing at an id not in nodeMap. onPassed fires once, 500 ms after
    // this branch first composes.
    if (startId == null || node == null) {
        // Malformed role-play: move on instead of leaving the learner stuck.
        LaunchedEffect(Unit) { delay(500); onPassed() }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("This roleplay is being fixed — moving on…", color = Color.Gray)
        }
        return
    }
    // A node with no choices ends the dialogue even without a terminal tag.
    val isTerminal = node.terminal != null || node.choices.isNullOrEmpty()
    // A node passes either by its own "pass" tag or by being listed in pass_terminals.
    val isPass = node.terminal == "pass" || (currentId in passTerminals)

    LaunchedEffect(Unit) { speakTutor(instruction) }
    // Keyed on currentId, so each node's line is spoken on arrival, and a quick choice cancels the
    // pending 250 ms delay before the old line is read. Terminal nodes are not read aloud.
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
            // A choice with no target keeps the learner on the current node.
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
            // Empty when the node has no reflection text, so FeedbackCard gets no message.
            val message = buildList {
                node.reflection?.takeIf { it.isNotBlank() }?.let(::add)
            }
            FeedbackCard(isPass, message, firstName)
            if (isPass) {
                // The reflection field appears only when the node asks for one and is frozen once
                // submitted.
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
                    // Without a reflection prompt the button is always enabled; otherwise the
                    // trimmed answer needs at least 3 characters, so " ok " (2) is not enough.
                    val ready = node.reflection.isNullOrBlank() ||
                        reflection.trim().length >= 3
                    // Setting passed first swaps this button for "Saved" and locks the field. A
                    // blank reflection is sent as the default sentence, and the task is always
                    // submitted as passed.
                    Button(
                        onClick = {
                            passed = true
                            speakTutor(passLine)
                            viewModel.submitProofTask(
                                lesson,
                                "Roleplay: " + reflection
                                    .ifBlank { "I chose the respectful way." },
                                true,
                            )
                        },
                        enabled = ready, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
                    ) { Text("Submit", fontWeight = FontWeight.Bold) }
                } else {
                    // Leaving the task waits for this second tap, so the learner sees the saved
                    // state first.
                    Button(
                        onClick = onPassed, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = FgeColors.goodGreen),
                    ) { Text("Saved ✓", fontWeight = FontWeight.Bold) }
                }
            } else {
                // A failed ending restarts from the first node and clears any typed reflection.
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
