package com.example.edulearn.ui.screens

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.example.edulearn.TestBackend
import com.example.edulearn.data.AssignmentStore
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.network.ApiClient
import com.example.edulearn.data.network.AuthRegisterRequest
import com.example.edulearn.data.network.EventRequest
import com.example.edulearn.ui.viewmodels.EduViewModel
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Class periods taken against the stand-in backend, each by a fresh student. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ClassPeriodScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private var screen: ActivityController<ComponentActivity>? = null

    // A window left open keeps its composition (and a focused field's cursor) running into the next test.
    @After
    fun close() {
        screen?.pause()?.stop()?.destroy()
    }

    private lateinit var vm: EduViewModel
    private val periods = mutableListOf<Pair<String, Int>>()
    private val tracks = mutableListOf<String>()
    private var backs = 0

    @Before
    fun signIn() {
        TestBackend.start()
        // Time moves only as the test waits, so a focused field's blinking cursor never holds it up.
        rule.mainClock.autoAdvance = false
        // Online, so each lesson is asked of the server, which gates it.
        val cm = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // A profile left by an earlier test (its teaching language, say) does not carry over.
        runBlocking { StudentProfileStore.clear(ApplicationProvider.getApplicationContext()) }
        vm = EduViewModel(ApplicationProvider.getApplicationContext<Application>())
        // Its start restores the stored (signed-out) token and profile; a sign-in before that ends
        // would be overwritten by them, as the app never signs in before the start is checked.
        rule.waitUntil(20_000) { vm.enrolmentChecked.value }
        val id = "T" + UUID.randomUUID().toString().take(8).uppercase()
        runBlocking {
            ApiClient.apiService.authRegister(AuthRegisterRequest(id, "dev-$id", "Ada", "adult", listOf("en"), "pass1234"))
            vm.login(id, "pass1234")
        }
    }

    private fun open(packId: String, order: Int) {
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        screen!!.get().setContent {
            var period by remember { mutableStateOf(packId to order) }
            key(period) {
                ClassPeriodScreen(period.first, period.second, vm, { backs++ }, { tracks += it }) { p, o ->
                    periods += p to o
                    period = p to o
                }
            }
        }
    }

    private fun waitFor(text: String, substring: Boolean = false) {
        try {
            rule.waitUntil(20_000) {
                rule.mainClock.advanceTimeBy(100)
                rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            val roots = rule.onAllNodes(isRoot())
            repeat(roots.fetchSemanticsNodes().size) { println("TREE " + roots[it].printToString()) }
            throw e
        }
    }

    private fun tap(text: String, index: Int = 0) {
        waitFor(text)
        val node = rule.onAllNodesWithText(text)[index]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    @Test
    fun takesALessonFromTheTutorToTheNextLesson() {
        open("numeracy-foundation-1", 1)
        tap("NICE TO MEET YOU")
        waitFor("Let's count together, Ada.")
        tap("START")
        // Pick round: a wrong answer is met with a retry, then the right one goes through.
        waitFor("Round 1 of 2")
        tap("2")
        waitFor("✗ 2 — try again")
        tap("3")
        waitFor("✓ 3")
        tap("NEXT ROUND")
        tap("5")
        waitFor("✓ 5")
        tap("NEXT")
        // Listen and repeat with no recogniser on the device.
        waitFor("This device can't check speech", substring = true)
        tap("NEXT")
        // The checklist proof.
        tap("5", 0)
        tap("5", 1)
        tap("Check my answers")
        tap("Got it — continue")
        waitFor("Lovely counting, Ada!")
        // Only first tries count: the first round was missed.
        waitFor("1 / 2 correct · Keep practising")
        tap("NEXT: Adding small numbers")
        assertEquals(listOf("numeracy-foundation-1" to 2), periods)
        // The tutor has been met, so the next lesson opens on its intro.
        waitFor("Now we add, Ada.")
    }

    @Test
    fun aWrittenAssignmentInTheLessonIsGradedOnTheDevice() {
        open("work-comm-1", 1)
        tap("NICE TO MEET YOU")
        tap("START")
        tap("Dear Hiring Manager")
        tap("NEXT")
        waitFor("Write your answer, Ada.")
        // The card is headed with the tutor's name, once.
        waitFor("ASSIGNMENT · from Principal Dr Olubunmi")
        val filler = List(28) { "word" }.joinToString(" ")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Hello team $filler")
        tap("Submit")
        waitFor("Mark: 2/5 — keep working")
        waitFor("Missing key ideas: name, skills")
        tap("Try again")
        waitFor("Submit")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(" my name is Ada and my skills are sales")
        tap("Submit")
        waitFor("Passed — 5/5")
        assertEquals(5, AssignmentStore.lookup(ApplicationProvider.getApplicationContext(), "intro-email")?.score)
    }

    @Test
    fun aTracedLetterPassesWhereAShortScribbleIsRefused() {
        open("english-phonics-1", 1)
        tap("NICE TO MEET YOU")
        tap("START")
        tap("NEXT")
        waitFor("Letter 1 of 2")
        val area = rule.onNodeWithContentDescription("Trace a here")
        area.performTouchInput { swipe(center, center + Offset(40f, 0f)) }
        tap("CHECK")
        rule.onAllNodesWithText("✓", substring = true).assertCountEquals(0)
        rule.onAllNodesWithText("NEXT LETTER").assertCountEquals(0)
        // Row by row across the whole area, as a finger covering the letter does.
        area.performTouchInput {
            down(percentOffset(0.1f, 0.1f))
            for (row in 0..5) for (col in 0..10) {
                val x = if (row % 2 == 0) col / 10f else 1 - col / 10f
                moveTo(percentOffset(0.1f + 0.8f * x, 0.1f + 0.16f * row))
            }
            up()
        }
        tap("CHECK")
        waitFor("✓", substring = true)
        tap("NEXT LETTER")
        waitFor("Letter 2 of 2")
    }

    @Test
    fun aLockedLessonShowsTheServersReason() {
        open("english-phonics-1", 2)
        waitFor("You cannot skip ahead — finish the earlier lessons first.")
        tap("Back")
        assertEquals(1, backs)
    }

    @Test
    fun finishingATracksLastLessonGraduates() {
        runBlocking {
            ApiClient.apiService.postEvent(
                EventRequest("dev-seed", "lesson_complete", mapOf("packId" to "compu-lit-1", "lessonOrder" to 1)),
            )
        }
        open("compu-lit-1", 2)
        tap("NICE TO MEET YOU")
        tap("START")
        tap("=A1+A2")
        tap("NEXT")
        waitFor("I BUILT THIS ✨")
        listOf("500", "300", "100").forEachIndexed { i, v -> rule.onAllNodes(hasSetTextAction())[i].performTextInput(v) }
        tap("I BUILT THIS ✨")
        tap("YES — SEE THE ANSWER KEY 🔑")
        waitFor("Your budget is built, Ada.")
        tap("GRADUATE 🎓")
        assertEquals(listOf("Digital Skills: Computer Literacy"), tracks)
    }
}
