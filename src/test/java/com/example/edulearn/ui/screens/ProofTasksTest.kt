/*
 * Renders ProofTaskHost for one hand-built Activity at a time in a fresh ComponentActivity and
 * counts its completion callbacks in passed. The main clock is manual, and waitFor advances it 100
 * ms on each poll until the text appears; on timeout it prints every semantics tree before
 * rethrowing. Each test submits poor work first, checks the feedback and that passed is still 0,
 * then submits good work and expects passed to be exactly 1.
 */
package com.example.edulearn.ui.screens

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.edulearn.TestBackend
import com.example.edulearn.data.network.Activity
import com.example.edulearn.data.network.ActivityItem
import com.example.edulearn.data.network.ArtifactSpec
import com.example.edulearn.data.network.DialogueChoice
import com.example.edulearn.data.network.DialogueNode
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.data.network.ProofRubric
import com.example.edulearn.ui.viewmodels.EduViewModel
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each proof type passes good work and refuses poor work. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ProofTasksTest {
    /**
     * The rule is empty because content is set on an activity built in show.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private var screen: ActivityController<ComponentActivity>? = null

    // A window left open keeps its composition (and a focused field's cursor) running into the next test.
    @After
    fun close() {
        // Tears the activity down through pause, stop and destroy; safe calls skip this when show
        // was never reached.
        screen?.pause()?.stop()?.destroy()
    }

    /**
     * Counts calls of the host's last callback; tests expect exactly 1 after good work.
     */
    private var passed = 0

    @Before
    fun backend() {
        // Started before each test, ahead of the view model that show builds.
        TestBackend.start()
        // Time moves only as the test waits, so a focused field's blinking cursor never holds it up.
        rule.mainClock.autoAdvance = false
    }

    private fun show(task: Activity) {
        val vm = EduViewModel(ApplicationProvider.getApplicationContext<Application>())
        // Wraps the task in a minimal lesson with one skill and nulls elsewhere; the same task is
        // passed to the host directly.
        val lesson = Lesson(
            "proof-l1", 1, "Proof", null, null, null, null, null, null, null, null, null, null, task,
            listOf("skill"), null, null,
        )
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        screen!!.get().setContent {
            // The trailing lambda increments passed; that is the only effect the tests observe.
            ProofTaskHost(task, lesson, "Ada", vm, {}) { passed++ }
        }
    }

    /**
     * Named arguments set id, a prompt of "Question <id>", options, correct and accepts; every
     * other field stays null.
     */
    private fun item(id: String, options: List<String>? = null, correct: String? = null, accepts: List<String>? = null) =
        ActivityItem(null, null, null, null, null, null, null, null, null, null, null,
            id = id, prompt = "Question $id", options = options, correct = correct, accepts = accepts)

    private fun waitFor(text: String, substring: Boolean = false) {
        try {
            // Each poll advances the clock 100 ms, so animations and delayed feedback progress
            // while waiting up to 10 seconds.
            rule.waitUntil(10_000) {
                rule.mainClock.advanceTimeBy(100)
                rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (e: ComposeTimeoutException) {
            val roots = rule.onAllNodes(isRoot())
            repeat(roots.fetchSemanticsNodes().size) { println("TREE " + roots[it].printToString()) }
            throw e
        }
    }

    private fun tap(text: String) {
        waitFor(text)
        // Scrolling fails for a node outside a scroll container; runCatching ignores that, and the
        // first match is still clicked.
        rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Replacement, so a second answer in the same field overwrites the first.
     */
    private fun type(index: Int, text: String) =
        rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    private fun assertNotPassed() {
        // Lets any pending click work settle, so a pass that would arrive late is still counted
        // before the assertion.
        rule.waitForIdle()
        assertEquals(0, passed)
    }

    @Test
    fun writtenDocumentRefusesShoutingAndPassesWritingWithoutCase() {
        // Both rubric rules are set: at least 12 words, and no sentence written wholly in
        // capitals.
        show(Activity("write_a_document", null, null, null, rubric = ProofRubric(min_words = 12, no_all_caps_sentences = true)))
        // Sixteen words clear the 12-word minimum, so the refusal can only come from the capitals
        // rule.
        type(0, "DEAR SIR. I WANT THIS JOB BECAUSE I WORK HARD. PLEASE CALL ME SOON THANK YOU")
        tap("Check my work")
        waitFor("whole sentences in CAPITALS", substring = true)
        // Hindi has no capitals, so none of its sentences can be shouting.
        type(0, "मैं इस नौकरी के लिए आवेदन करना चाहता हूँ क्योंकि मुझे लोगों की मदद करना अच्छा लगता है।")
        tap("Check my work")
        tap("Got it — continue")
        assertEquals(1, passed)
    }

    @Test
    fun checklistNeedsEnoughRightChoices() {
        // Picking 4 and yes gets both questions wrong; the feedback is expected to name question
        // 1.
        show(Activity("checklist_proof", null, listOf(item("1", listOf("4", "5"), "5"), item("2", listOf("yes", "no"), "no")), null))
        tap("4")
        tap("yes")
        tap("Check my answers")
        waitFor("Look again at question 1.", substring = true)
        assertNotPassed()
        tap("5")
        tap("no")
        tap("Check my answers")
        tap("Got it — continue")
        assertEquals(1, passed)
    }

    @Test
    fun caseStudyRefusesAOneLetterAnswer() {
        show(
            Activity(
                "case_study", null, null, null, scenario = "A prize email asks for a password.",
                questions = listOf(item("1", listOf("Yes", "No"), "No"), item("2", accepts = listOf("delete it", "report it"))),
            )
        )
        tap("No")
        type(0, "e")
        tap("Check my answers")
        waitFor("Look again at question 2.", substring = true)
        assertNotPassed()
        type(0, "I would report it")
        tap("Check my answers")
        tap("Got it — continue")
        assertEquals(1, passed)
    }

    @Test
    fun roleplayFailsARudeReplyAndPassesAPoliteOne() {
        // The rude choice leads to the angry node, whose terminal is fail. The polite one leads to
        // calm, the only entry in pass_terminals.
        show(
            Activity(
                "roleplay_dialogue", null, null, null, npc_role = "customer", pass_terminals = listOf("calm"),
                nodes = listOf(
                    DialogueNode("start", "My order is late!", listOf(DialogueChoice("Sorry, let me check.", "calm"), DialogueChoice("Not my problem.", "angry"))),
                    DialogueNode("calm", "Thank you.", terminal = "pass", reflection = "You took action."),
                    DialogueNode("angry", "Get me your manager.", terminal = "fail", reflection = "Own the problem."),
                ),
            )
        )
        tap("Not my problem.")
        // A failing terminal shows this retry message, and "Try another way" restarts the dialogue
        // from the start node.
        waitFor("Not quite yet, Ada — close, though.")
        tap("Try another way")
        tap("Sorry, let me check.")
        // Reaching the passing terminal asks for a written reflection, which must be submitted
        // before passed changes.
        waitFor("Submit")
        type(0, "I stayed calm")
        tap("Submit")
        tap("Saved ✓")
        // passed is checked only after "Saved ✓" is tapped.
        assertEquals(1, passed)
    }

    @Test
    fun builtArtifactMustMeetItsConstraints() {
        show(
            Activity(
                "build_artifact", null, null, null,
                spec = ArtifactSpec(listOf("income", "costs"), listOf("costs <= income", "total_words >= 2")),
            )
        )
        // Income is written as "100 a week" and costs as "300". The test expects the numbers to be
        // read from the text, so 300 > 100 breaks "costs <= income".
        type(0, "100 a week")
        type(1, "300")
        tap("I BUILT THIS ✨")
        waitFor("Costs should be at most Income.", substring = true)
        assertNotPassed()
        // "about 80" gives 80 ≤ 100, so the build is accepted and confirming the answer key counts
        // the pass.
        type(1, "about 80")
        tap("I BUILT THIS ✨")
        tap("YES — SEE THE ANSWER KEY 🔑")
        assertEquals(1, passed)
    }
}
