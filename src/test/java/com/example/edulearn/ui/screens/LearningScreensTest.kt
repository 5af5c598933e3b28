/*
 * Drives five learning screens as Compose UI tests. Each test gets a signed-in student and view
 * model from signedIn, then polls with until for server-loaded content before it taps anything or
 * makes an assertion. Some tests first plant data on the server, in AssignmentStore or through
 * view-model calls, so the screen finds it on its own load. The library test switches between list
 * and reader by a snapshot state variable. The graduation test hosts its screen in a NavHost so it
 * receives a back-stack entry that carries its track argument.
 */
package com.example.edulearn.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.edulearn.data.AssignmentStore
import com.example.edulearn.data.network.ApiClient
import com.example.edulearn.data.network.PassportSkillRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Library, assignments, pathways, passport and graduation, each with the real view model and backend. */
class LearningScreensTest : ScreenTest() {

    @Test
    fun libraryListsTheBandsItemsAndOpensOne() {
        // Signing in with the JR age band is expected to limit the list to that band's items, so
        // "The Little Red Hen" must not appear.
        val (_, vm) = signedIn(ageBand = "JR")
        // Null shows the list and a slug shows the reader; the reader's Back sets it to null
        // again, which recomposes into the list.
        var slug by mutableStateOf<String?>(null)
        compose.setContent {
            slug?.let { LibraryReaderScreen(it, vm, onBack = { slug = null }) }
                ?: LibraryScreen(vm, onBack = {}, onNavigateReader = { slug = it })
        }
        // The list arrives from the backend, so the metadata check waits until the first title
        // exists.
        until { compose.onAllNodesWithText("Rivers of the World").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("intermediate · 8 min").assertExists()
        compose.onNodeWithText("The Little Red Hen").assertDoesNotExist()
        compose.onNodeWithText("Rivers of the World").performClick()
        until { compose.onAllNodesWithText("Towns grow beside rivers", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // onNavigateReader received the tapped title's slug, and the reader has loaded that item's
        // body.
        assertEquals("rivers-of-the-world", slug)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
        // waitForIdle lets the Back recomposition settle before checking that the opened item was
        // cleared.
        assertNull(vm.libraryItem.value)
    }

    @Test
    fun assignmentIsScoredAndAnEmptyOneRefused() {
        val (_, vm) = signedIn()
        compose.setContent { AssignmentsScreen(vm, onBack = {}) }
        until { compose.onAllNodesWithText("About Me").fetchSemanticsNodes().isNotEmpty() }
        // Submit is disabled both for empty text and for whitespace-only text, so a blank answer
        // never reaches scoring.
        compose.onNodeWithText("Submit").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithText("Submit").assertIsNotEnabled()
        // Replacement overwrites the three spaces; performTextInput would append to them.
        compose.onNode(hasSetTextAction()).performTextReplacement(
            "My name is Ada and I am applying for the job of a clerk. My skills are typing, filing and " +
                "talking with customers, and I want this job because I like helping people every day.",
        )
        compose.onNodeWithText("Submit").assertIsEnabled().performClick()
        until { compose.onAllNodesWithText("Passed — score 5/5").fetchSemanticsNodes().isNotEmpty() }
        // The lowercase "About me" differs from the "About Me" title above, and is expected once
        // the submission appears in the submitted list.
        until { vm.mySubmissions.value.isNotEmpty() }
        compose.onNodeWithText("About me").assertExists()
        compose.onNodeWithText("Next assignment").performClick()
        until { compose.onAllNodesWithText("Safe at Work").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun pathwaysShowTheProgrammesAndOpenTheFirstTrack() {
        val (_, vm) = signedIn()
        // Records each (packId, order) pair; the order is nullable in this callback.
        val opened = mutableListOf<Pair<String, Int?>>()
        compose.setContent { PathwaysScreen(vm, onBack = {}, onOpenPack = { p, o -> opened += p to o }) }
        until { compose.onAllNodesWithText("Begin pathway").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Foundation Literacy").assertExists()
        compose.onNodeWithText("Work-Ready Diploma").assertExists()
        // The first "Begin pathway" belongs to the first programme, expected to open
        // english-phonics-1 at lesson order 1.
        compose.onAllNodesWithText("Begin pathway")[0].performClick()
        until { opened.isNotEmpty() }
        assertEquals(listOf("english-phonics-1" to 1), opened)
    }

    @Test
    fun passportShowsTheServersRecordAndTheMarkedAssignments() {
        val (id, vm) = signedIn()
        // The skill key is posted under the student's id and expected back rendered as "finance ·
        // budget basics".
        runBlocking { ApiClient.apiService.postPassportSkill(id, PassportSkillRequest("finance.budget_basics")) }
        // A locally saved submission scored 4 is expected to show with the title "Cover letter"
        // and the mark "4/5".
        AssignmentStore.save(app, "cover-letter", AssignmentStore.Submission("cover-letter", "Mr Bello", "…", 4, true, 1_700_000_000))
        compose.setContent { SkillsPassportScreen(vm, onBack = {}) }
        until { compose.onAllNodesWithText("finance · budget basics").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Proven").assertExists()
        compose.onNodeWithText("Cover letter").assertExists()
        compose.onNodeWithText("4/5").assertExists()
    }

    @Test
    fun graduationShowsTheCertificate() {
        val (id, vm) = signedIn()
        vm.setCourse("foundation-literacy")
        // Completions are counted against the current course, so the gate must report this course
        // before any lesson completes.
        until { vm.courseGate.value?.course == "foundation-literacy" }
        vm.completeLesson(PACK, "$PACK-l1", 1, 5, 5)
        vm.completeLesson(PACK, "$PACK-l2", 2, 5, 5)
        // Completions post asynchronously, so each poll refreshes the gate until it counts 2 done
        // for the pack.
        until { vm.refreshCourseGate(); vm.courseGate.value?.done?.get(PACK) == 2 }
        compose.setContent {
            val nav = rememberNavController()
            // The start route fills trackName with PACK, the same way navigation would.
            NavHost(nav, "graduation/$PACK") {
                composable("graduation/{trackName}") { GraduationContent(vm, it, nav) }
            }
        }
        // The certificate loads asynchronously; its code is read only once set, so the expected
        // text can include it.
        until { vm.certificate.value != null }
        compose.onNodeWithText("Certificate  ·  ${vm.certificate.value!!.code}").assertExists()
        compose.onNodeWithText("Student ID  ·  $id").assertExists()
    }

    private companion object { const val PACK = "english-phonics-1" }
}
