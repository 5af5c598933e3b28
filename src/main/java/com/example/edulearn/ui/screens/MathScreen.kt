package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import com.example.edulearn.ui.components.ComposeMathView
import com.example.edulearn.ui.viewmodels.EduViewModel

/**
 * TopAppBar is marked experimental in Material 3, so the opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MathScreen(
    viewModel: EduViewModel,
    onBack: () -> Unit,
    speakText: (String) -> Unit
) {
    val lessons by viewModel.mathLessons.collectAsState()
    val sttResult by viewModel.sttResult.collectAsState()
    var currentIndex by remember { mutableStateOf(0) }
    var isListening by remember { mutableStateOf(false) }

    // Returns before indexing, because lessons[0] would throw on an empty list; nothing is drawn
    // until lessons arrive.
    if (lessons.isEmpty()) return

    // The remembered index wraps into the list as it stands now, which may have re-emitted shorter.
    val lesson = lessons[currentIndex % lessons.size]

    // Keyed on the lesson, so this runs on first composition and after every move to another
    // problem, dropping the old transcript so it is never judged against the new question.
    LaunchedEffect(lesson.id) {
        viewModel.clearSttResult()
        isListening = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Level 5: Math Logic") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Solve this:", color = Color.Gray)
            
            Box(modifier = Modifier.padding(32.dp), contentAlignment = Alignment.TopStart) {
                ComposeMathView(
                    text = lesson.visualHelper,
                    fontSize = 64f
                )
            }

            Text(text = "What is ${lesson.question}?", fontSize = 24.sp, fontWeight = FontWeight.Bold)
            
            Spacer(modifier = Modifier.height(24.dp))
            
            Button(onClick = { speakText("What is ${lesson.question}?") }) {
                Icon(Icons.Default.Star, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Hear Question")
            }

            Spacer(modifier = Modifier.height(32.dp))

            // The local flag only tracks what the button last asked for; the label and colour
            // follow it, not the recogniser.
            Button(
                onClick = {
                    if (isListening) viewModel.stopListening() else viewModel.startListening()
                    isListening = !isListening
                },
                colors = ButtonDefaults.buttonColors(containerColor = if (isListening) Color.Red else Color(0xFF4CAF50))
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = "Speak")
                Spacer(modifier = Modifier.width(8.dp))
                Text(if (isListening) "Listening..." else "Speak Answer")
            }

            // The answer must be a whole word of the transcript, case ignored, so "it is 4" counts
            // for "4" but "100" does not count for "10".
            if (sttResult.isNotEmpty()) {
                Text("Heard: $sttResult", modifier = Modifier.padding(top = 8.dp), color = Color.Gray)
                // Spoken words are also accepted for the answers 1 and 2
                val isCorrect = saysWord(sttResult, lesson.answer) ||
                    (lesson.answer == "2" && saysWord(sttResult, "two")) ||
                    (lesson.answer == "1" && saysWord(sttResult, "one"))
                // Each heard answer is reported once, right or not.
                LaunchedEffect(sttResult) { viewModel.reportProgress("math", lesson.id, isCorrect) }
                
                if (isCorrect) {
                    Text("Correct!", color = Color(0xFF4CAF50), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    // Keyed on Unit inside the correct branch, so "Correct!" is spoken once when
                    // the branch first appears, not on every recomposition; it plays again only if
                    // the branch leaves and re-enters composition.
                    LaunchedEffect(Unit) {
                        speakText("Correct!")
                    }
                } else {
                    Text("Try again!", color = Color.Red, fontSize = 20.sp)
                }
            }

            // The weight takes the leftover height, keeping the Next button at the bottom.
            Spacer(modifier = Modifier.weight(1f))
            
            // The index wraps with modulo, so with 3 lessons the button goes 0, 1, 2, then back to
            // 0. A running recognition is cancelled, so its answer never meets the next question.
            Button(
                onClick = {
                    viewModel.cancelListening()
                    isListening = false
                    currentIndex = (currentIndex % lessons.size + 1) % lessons.size
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
            ) {
                Icon(Icons.Default.ArrowForward, contentDescription = "Next")
                Spacer(modifier = Modifier.width(8.dp))
                Text("Next Problem")
            }
        }
    }
}

/** True when [word] stands in [transcript] as a whole word or phrase, case ignored. */
internal fun saysWord(transcript: String, word: String): Boolean {
    val w = word.trim()
    if (w.isEmpty()) return false
    return Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(w) + "(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE)
        .containsMatchIn(transcript)
}
