/*
 * Drives MainActivity through the Compose test APIs under Robolectric, against the local server.
 * setUp starts the server and clears the stored profile, so a launch begins on enrolment unless
 * the test first seeds StudentProfileStore. registerStudent and the junior-student test do this by
 * registering on the server directly and then storing the identity, and optionally the session.
 * All interaction goes through waitFor and click, which poll the semantics tree for up to 20
 * seconds before acting, because screens appear only after asynchronous loads.
 */
package com.example.edulearn

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.edulearn.data.AgeBand
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.network.ApiClient
import com.example.edulearn.data.network.AuthRegisterRequest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity against the replacement server: enrolment, sign-in and home. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule does not launch anything. It attaches to the Compose content of the activity
     * that ActivityScenario starts.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        TestBackend.start()
        // With no stored profile, the app opens on enrolment.
        runBlocking { StudentProfileStore.clear(app) }
    }

    /**
     * Polls until at least one node shows the text, or a part of it when substring is true. After
     * 20,000 ms it throws, which fails the test.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        // Scrolls the node into view before clicking so items further down a list can be reached.
        // onNodeWithText needs exactly one match, so the text must be unique on screen.
        rule.onNodeWithText(text, substring = substring).performScrollTo().performClick()
    }

    /** Registers a fresh student on the server and stores its identity (and session); returns the id. */
    private fun registerStudent(password: String, signedIn: Boolean): String = runBlocking {
        // Upper-cased here to match the form the server returns.
        val id = "T" + UUID.randomUUID().toString().take(8).uppercase()
        val resp = ApiClient.apiService.authRegister(
            AuthRegisterRequest(id, "dev-$id", "Ada", AgeBand.ADULT.code, listOf("en"), password)
        )
        // The identity alone leads to the sign-in screen. Adding the token below opens home
        // directly.
        StudentProfileStore.setIdentity(app, id, "Ada", AgeBand.ADULT, listOf("en"))
        if (signedIn) StudentProfileStore.setSession(app, resp.data!!.token!!)
        id
    }

    @Test
    fun enrolmentWizardEndsOnTheStudentIdThenHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Start enrolment")
            click("English · English", substring = true)
            click("Continue")
            // Both steps use the label "Continue", so the test waits for the second step's
            // question before clicking again; otherwise it could click the first button twice.
            waitFor("Which language should your tutor teach in?")
            click("Continue")
            click(AgeBand.ADULT.labelEn)
            waitFor("First name")
            rule.onNodeWithText("First name").performTextInput("Ada")
            rule.onNodeWithText("Password").performTextInput("secret-pass")
            click("Enrol")
            waitFor("Go to my classroom")
            // Enrolment has stored the profile by now, and the id shown on screen must be that
            // stored one.
            val profile = runBlocking { StudentProfileStore.get(app) }
            assertNotNull(profile)
            rule.onNodeWithText(profile!!.studentId).assertExists()
            click("Go to my classroom")
            waitFor("Today's timetable")
        }
    }

    @Test
    fun loginWithProfileAndNoTokenShowsErrorThenReachesHome() {
        // The profile is stored with no token, so the app asks for a sign-in.
        val id = registerStudent("right-pass", signedIn = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Welcome back")
            rule.onNodeWithText("Student ID").performTextInput(id)
            rule.onNodeWithText("Password").performTextInput("wrong-pass")
            click("Sign in")
            waitFor("Wrong Student ID or password.")
            // A wrong password must keep the student off the home screen.
            rule.onAllNodesWithText("Today's timetable").assertCountEquals(0)
            // The field is cleared first so the right password is not appended to the wrong one.
            rule.onNodeWithText("Password").performTextClearance()
            rule.onNodeWithText("Password").performTextInput("right-pass")
            click("Sign in")
            waitFor("Today's timetable")
        }
    }

    @Test
    fun settingsOfAJuniorStudentOpenOnlyWithTheParentPin() {
        // A junior profile stored with parent PIN 2468 and a live session, so the app opens home
        // and Settings asks for the PIN.
        runBlocking {
            val id = "T" + UUID.randomUUID().toString().take(8).uppercase()
            val resp = ApiClient.apiService.authRegister(
                AuthRegisterRequest(id, "dev-$id", "Ada", AgeBand.JUNIOR_SCHOOL.code, listOf("en"), "pw")
            )
            StudentProfileStore.enrol(app, "Ada", AgeBand.JUNIOR_SCHOOL, listOf("en"), "2468", null, studentId = id)
            StudentProfileStore.setSession(app, resp.data!!.token!!)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Settings")
            waitFor("Parent PIN")
            rule.onNodeWithText("Parent PIN").performTextInput("1357")
            rule.onNodeWithText("OK").performClick()
            waitFor("That PIN is not right.")
            // After a wrong PIN, the settings content must not be shown.
            rule.onAllNodesWithText("Reduce animations").assertCountEquals(0)
            rule.onNodeWithText("Parent PIN").performTextClearance()
            rule.onNodeWithText("Parent PIN").performTextInput("2468")
            rule.onNodeWithText("OK").performClick()
            waitFor("Reduce animations")
        }
    }

    @Test
    fun homeListsThePeriodsOpensOneAndReachesEachEntry() {
        registerStudent("right-pass", signedIn = true)
        // Reads the first pack from the manifest so the test knows the title of the first period
        // on the timetable.
        val first = runBlocking { ApiClient.apiService.getPackManifest().data.first() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val back = { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            click("Period 1: ${first.title}")
            // EXIT marks the opened lesson screen.
            waitFor("EXIT")
            back()
            // Each entry opens its screen (found by a text of its own), and Back returns home.
            mapOf(
                "Pathways" to "Programmes",
                "Skills passport" to "SKILLS PASSPORT",
                "Library" to "Library",
                "Assignments" to "Assignments",
                "English practice" to "Hear the word",
                "Maths practice" to "Math",
                "Scan the board" to "Take a picture of the board and I'll read it to you.",
                "Settings" to "Reduce animations",
            ).forEach { (entry, shown) ->
                click(entry)
                // Some target texts, such as Library and Assignments, are also entry labels on
                // home. Waiting for home to disappear first keeps waitFor from matching the home
                // screen itself.
                rule.waitUntil(20_000) { rule.onAllNodesWithText("Today's timetable").fetchSemanticsNodes().isEmpty() }
                waitFor(shown, substring = true)
                back()
                waitFor("Today's timetable")
            }
            // Settings leads on to the privacy notice.
            click("Settings")
            click("Privacy")
            waitFor("What is sent")
        }
    }
}
