/*
 * Shows one English word at a time from the view model's lessons, plays it through the injected
 * speakText callback, and runs speech recognition through the view model so the transcript can be
 * checked against the word. EnglishScreen only chooses between a waiting note and EnglishPractice.
 * EnglishPractice keeps the word index and a local listening flag. Each transcript then flows back
 * from the view model's sttResult to be judged, shown and reported as progress.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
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
import com.example.edulearn.data.EnglishLessonEntity
import com.example.edulearn.ui.theme.FgeColors
import com.example.edulearn.ui.viewmodels.EduViewModel

/** English word practice: hear the word, say it, and speech to text checks it. */
@Composable
fun EnglishScreen(
    viewModel: EduViewModel,
    onBackClick: () -> Unit,
    speakText: (String) -> Unit,
) {
    val lessons by viewModel.englishLessons.collectAsStateWithLifecycle()

    Scaffold(topBar = { BrandTopBar("Words", onBackClick) }) { padding ->
        if (lessons.isEmpty()) CenteredNote("Words are on their way…") else EnglishPractice(
            viewModel, lessons, Modifier.padding(padding), speakText,
        )
    }
}

@Composable
private fun EnglishPractice(
    viewModel: EduViewModel,
    lessons: List<EnglishLessonEntity>,
    modifier: Modifier,
    speakText: (String) -> Unit,
) {
    val sttResult by viewModel.sttResult.collectAsStateWithLifecycle()
    // Index into lessons, kept across recompositions. It is reduced modulo the list size wherever
    // it is read, so a list that shrinks under it still yields a valid word.
    var currentIndex by remember { mutableStateOf(0) }
    // Tracks only what this screen asked for. The mic and Next buttons flip it and a word change
    // resets it; the shown code never sets it from the recognizer.
    var isListening by remember { mutableStateOf(false) }
    // Example: index 5 with 3 lessons reads lessons[2]. The list is non-empty here because
    // EnglishScreen calls this only when lessons has items, so the modulo never divides by zero.
    val lesson = lessons[currentIndex % lessons.size]
    // A new word drops the old transcript, so it is never judged against this word.
    LaunchedEffect(lesson.id) {
        viewModel.clearSttResult()
        isListening = false
    }
    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(lesson.signEmoji, fontSize = 72.sp)
        Text(lesson.word, fontSize = 36.sp, fontWeight = FontWeight.Bold, color = FgeColors.brandDark)
        Text(lesson.meaning, fontSize = 16.sp, color = Color.Gray)
        Spacer(Modifier.height(24.dp))
        Button(onClick = { speakText(lesson.word) }) {
            Icon(Icons.Default.VolumeUp, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Hear the word")
        }
        Spacer(Modifier.height(16.dp))
        // Toggles recognition: one tap calls startListening, the next calls stopListening. The
        // same flag drives the button colour and label.
        Button(
            onClick = {
                if (isListening) viewModel.stopListening() else viewModel.startListening()
                isListening = !isListening
            },
            colors = ButtonDefaults.buttonColors(containerColor = if (isListening) Color.Red else FgeColors.goodGreen),
        ) {
            Icon(Icons.Default.Mic, contentDescription = "Speak")
            Spacer(Modifier.width(8.dp))
            Text(if (isListening) "Listening..." else "Say it")
        }
        // An empty transcript means nothing has been heard for this word, so no verdict, report or
        // praise is shown.
        if (sttResult.isNotEmpty()) {
            Text("Heard: $sttResult", modifier = Modifier.padding(top = 8.dp), color = Color.Gray)
            // saysWord gives the verdict from the transcript and the target word; the same Boolean
            // is both reported and displayed.
            val said = saysWord(sttResult, lesson.word)
            // Each heard answer is reported once, right or not.
            LaunchedEffect(sttResult) { viewModel.reportProgress("english", lesson.id, said) }
            if (said) {
                Text("Well said!", color = FgeColors.goodGreen, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // Keyed on Unit, so the praise is spoken once each time this branch enters
                // composition, not on every recomposition.
                LaunchedEffect(Unit) { speakText("Well said!") }
            } else {
                Text("Try again!", color = Color.Red, fontSize = 20.sp)
            }
        }
        Spacer(Modifier.weight(1f))
        // Next cancels any recognition, clears the flag and advances with wrap-around: with 3
        // lessons, index 2 becomes (2 % 3 + 1) % 3 = 0. The new lesson.id then relaunches the
        // effect that clears the transcript.
        Button(
            onClick = {
                viewModel.cancelListening()
                isListening = false
                currentIndex = (currentIndex % lessons.size + 1) % lessons.size
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) {
            Icon(Icons.Default.ArrowForward, contentDescription = "Next")
            Spacer(Modifier.width(8.dp))
            Text("Next word")
        }
    }
}
