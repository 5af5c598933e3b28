package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.edulearn.data.network.Activity
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.ui.viewmodels.EduViewModel
import kotlinx.coroutines.delay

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

    // Every renderer receives the same closing line. It is rebuilt on each recomposition, so it
    // always uses the current firstName.
    val passLine = "That's it, $firstName — you didn't just learn it, you did it. That stays with you. Let's move on."

    // These branch keys must stay in step with RENDERABLE_PROOF_TYPES. A type added to that set
    // without a branch here falls through to the auto-pass branch below.
    when (proofTask.type) {
        "write_a_document" -> WriteADocumentProof(
            proofTask = proofTask,
            lesson = lesson,
            firstName = firstName,
            instructionText = sub(proofTask.instruction_template).ifBlank { "Now do it for real, $firstName." },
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
            instructionText = sub(proofTask.instruction_template).ifBlank { "Work through this, $firstName." },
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
            instructionText = sub(proofTask.instruction_template).ifBlank { "Read this and answer, $firstName." },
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
            instructionText = sub(proofTask.instruction_template).ifBlank { "Handle this, $firstName." },
            viewModel = viewModel,
            speakTutor = speakTutor,
            passLine = passLine,
            onPassed = onPassed
        )

        "build_artifact" -> BuildArtifactProof(
            proofTask = proofTask,
            lesson = lesson,
            firstName = firstName,
            instructionText = sub(proofTask.instruction_template).ifBlank { "Build it, $firstName." },
            scaffold = sub(proofTask.brief),
            viewModel = viewModel,
            speakTutor = speakTutor,
            passLine = passLine,
            onPassed = onPassed
        )

        else -> LaunchedEffect(proofTask) {
            // The effect is keyed on proofTask, so recompositions for the same task do not restart
            // the timer. A new task restarts the 600 ms wait. If this screen leaves composition
            // before the wait ends, the coroutine is cancelled and onPassed is not called.
            delay(600)
            // Unsupported types pass automatically, so an unknown type never leaves the learner
            // stuck.
            onPassed()
        }.also {
            // LaunchedEffect returns Unit, so `.also` only runs this Box in the same composition.
            // The message stays visible during the delay.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("This task is coming soon — moving on…", color = Color.Gray)
            }
        }
    }
}
