package com.example.edulearn.ui.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test

/** English and maths practice judge what the recognizer heard. */
class PracticeScreensTest : ScreenTest() {

    @Test
    fun englishJudgesTheSpokenWord() {
        withRecognizer()
        val (_, vm) = signedIn()
        compose.setContent { EnglishScreen(vm, onBackClick = {}, speakText = {}) }
        until { compose.onAllNodesWithText("apple").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Say it").performClick()
        hear("pineapple")
        compose.onNodeWithText("Try again!").assertExists()
        compose.onNodeWithText("Listening...").performClick()
        compose.onNodeWithText("Say it").performClick()
        hear("An Apple")
        compose.onNodeWithText("Well said!").assertExists()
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
        hear("17")
        compose.onNodeWithText("Try again!").assertExists()
        compose.onNodeWithText("Listening...").performClick()
        compose.onNodeWithText("Speak Answer").performClick()
        hear("it is 7")
        compose.onNodeWithText("Correct!").assertExists()
        until { "Correct!" in spoken }
    }
}
