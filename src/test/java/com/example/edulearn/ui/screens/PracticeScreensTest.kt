/*
 * Tests English word practice and maths practice by tapping the speak button and supplying the
 * recogniser's result through hear, after withRecognizer. Each test makes one wrong and one right
 * attempt and checks the on-screen verdict after each. masteredOf then polls the server's progress
 * for this device until both attempts are recorded, and expects them as one 0 and one 1.
 */
package com.example.edulearn.ui.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.edulearn.data.network.ApiClient
import com.example.edulearn.data.network.ProgressEntry
import com.example.edulearn.ui.viewmodels.EduViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** English and maths practice judge what the recognizer heard. */
class PracticeScreensTest : ScreenTest() {

    /** Whether each of the device's two results for the lesson was right (0/1), once both reached the server. */
    private fun masteredOf(vm: EduViewModel, lessonType: String, lessonId: Int): List<Int> {
        // Kept outside the poll so the last fetch is still available once the condition holds.
        var entries = emptyList<ProgressEntry>()
        // Results are posted asynchronously; polling stops once at least two entries exist,
        // regardless of which lesson they belong to.
        until("two practice results on the server") {
            entries = runBlocking { ApiClient.apiService.getProgress(vm.deviceId.value!!).data }
            entries.size >= 2
        }
        // Sorting makes the result [0, 1] whichever attempt reached the server first.
        return entries.filter { it.lessonType == lessonType && it.lessonId == lessonId }.map { it.isMastered }.sorted()
    }

    @Test
    fun englishJudgesTheSpokenWord() {
        withRecognizer()
        val (_, vm) = signedIn()
        compose.setContent { EnglishScreen(vm, onBackClick = {}, speakText = {}) }
        until { compose.onAllNodesWithText("apple").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Say it").performClick()
        hear("pineapple")
        compose.onNodeWithText("Try again!").assertExists()
        // After a result the button still reads "Listening..."; tapping it first returns it to
        // "Say it" for the second try.
        compose.onNodeWithText("Listening...").performClick()
        compose.onNodeWithText("Say it").performClick()
        // The test expects "An Apple" to count as the word while "pineapple", which contains it,
        // does not.
        hear("An Apple")
        compose.onNodeWithText("Well said!").assertExists()
        assertEquals(listOf(0, 1), masteredOf(vm, "english", vm.englishLessons.value.first { it.word == "apple" }.id))
        compose.onNodeWithText("Next word").performClick()
        compose.onNodeWithText("market").assertExists()
        compose.onNodeWithText("Well said!").assertDoesNotExist()
    }

    @Test
    fun mathsJudgesTheSpokenAnswerAsAWholeNumber() {
        withRecognizer()
        val (_, vm) = signedIn()
        val spoken = mutableListOf<String>()
        compose.setContent { MathScreen(vm, onBack = {}, speakText = { spoken += it }) }
        until { compose.onAllNodesWithText("3 + 4", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Speak Answer").performClick()
        // "17" is wrong for 3 + 4, while "it is 7" is expected to pass: the number is judged as a
        // whole number within the phrase.
        hear("17")
        compose.onNodeWithText("Try again!").assertExists()
        compose.onNodeWithText("Listening...").performClick()
        compose.onNodeWithText("Speak Answer").performClick()
        hear("it is 7")
        compose.onNodeWithText("Correct!").assertExists()
        // Besides being shown, the verdict is passed to speakText.
        until { "Correct!" in spoken }
        assertEquals(listOf(0, 1), masteredOf(vm, "math", vm.mathLessons.value.first { it.question == "3 + 4" }.id))
    }
}
