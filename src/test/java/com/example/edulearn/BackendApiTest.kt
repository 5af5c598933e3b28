/*
 * Exercises the app's Retrofit client, ApiClient.apiService, against the local server that
 * TestBackend starts before each test. Each test first calls enrol, which registers a new student
 * on this instance's device id and puts the returned token in AuthHolder, so the test's later
 * calls are made as that student. Progress is fed in through complete, which posts lesson_complete
 * events. Failing calls are caught by httpError so their status code and error body can be
 * checked. The server and the AuthHolder token are shared across tests, and each enrol overwrites
 * the token.
 */
package com.example.edulearn

import com.example.edulearn.data.AssignmentGrader
import com.example.edulearn.data.network.ApiClient
import com.example.edulearn.data.network.AssignmentSubmitRequest
import com.example.edulearn.data.network.AuthHolder
import com.example.edulearn.data.network.AuthLoginRequest
import com.example.edulearn.data.network.AuthRegisterRequest
import com.example.edulearn.data.network.CertificateIssueRequest
import com.example.edulearn.data.network.EventRequest
import com.example.edulearn.data.network.GatedLessonResponse
import com.example.edulearn.data.network.SetCourseRequest
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** The app's own Retrofit client against the stand-in backend: accounts, gating, progress, grading, certificates. */
@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    /**
     * A getter, so ApiClient.apiService is read at each use rather than once when the instance is
     * built.
     */
    private val api get() = ApiClient.apiService
    /**
     * JUnit builds one instance per test method, so each test posts its events and reads its
     * summary under a device id of its own.
     */
    private val device = "dev-" + UUID.randomUUID()
    private val password = "s3cret-pass"

    @Before
    fun setUp() {
        // TestBackend.start launches a server only when its system property is unset; otherwise it
        // reuses the stored URL, so calling it before every test starts the server once per JVM.
        TestBackend.start()
    }

    /** Registers a fresh student on this test's device and signs them in; returns the student id. */
    private fun enrol(): String = runBlocking {
        // The id is "T" plus eight UUID characters. It is sent in lower case, and the id returned
        // by the server is what the tests use afterwards.
        val id = "T" + UUID.randomUUID().toString().take(8)
        val r = api.authRegister(AuthRegisterRequest(id.lowercase(), device, "Ada", "AD", listOf("en"), password))
        // The `!!` fails the test if registration came back without data or a token holder,
        // instead of going on unauthenticated.
        AuthHolder.token = r.data!!.token
        r.data!!.profile!!.studentId
    }

    /**
     * Posts one completion for lesson `order`, with lessonId built as "<packId>-l<order>". For
     * example, complete("work-comm-1", 2) sends "work-comm-1-l2" with 4 correct out of 5.
     */
    private fun complete(packId: String, order: Int, correct: Int = 4, total: Int = 5) = runBlocking {
        api.postEvent(EventRequest(device, "lesson_complete", mapOf(
            "packId" to packId, "lessonId" to "$packId-l$order", "lessonOrder" to order, "correct" to correct, "total" to total)))
    }

    /**
     * Returns the HttpException thrown by block. If block succeeds, fail throws an AssertionError
     * that this catch does not take. The extra throw only gives the try branch the type Nothing,
     * because Kotlin sees fail as returning Unit.
     */
    private fun httpError(block: suspend () -> Unit): HttpException = runBlocking {
        try { block(); fail("expected an HTTP error"); throw IllegalStateException() } catch (e: HttpException) { e }
    }

    @Test
    fun registerThenLogin() = runBlocking {
        val id = enrol()
        val first = AuthHolder.token
        // The registered id comes back in upper case although enrol sent it in lower case.
        assertEquals(id.uppercase(), id)
        val login = api.authLogin(AuthLoginRequest(id, password))
        assertEquals("success", login.status)
        assertEquals("Ada", login.data!!.profile!!.firstName)
        // Each login issues a new token, different from the one issued at registration.
        assertNotEquals(first, login.data!!.token)
        assertEquals(401, httpError { api.authLogin(AuthLoginRequest(id, "wrong")) }.code())
        // Registering an existing id again is refused with 409, even with a different name and
        // password.
        assertEquals(409, httpError {
            api.authRegister(AuthRegisterRequest(id, device, "Eve", "AD", listOf("en"), "other"))
        }.code())
        // With no token, an endpoint that needs a session answers 401.
        AuthHolder.token = null
        assertEquals(401, httpError { api.getCourseState() }.code())
    }

    @Test
    fun lockedLessonOpensOnceTheEarlierOneIsComplete() = runBlocking {
        enrol()
        // Lesson 2 is asked for before lesson 1 is complete.
        val locked = httpError { api.getGatedLesson("english-phonics-1", 2) }
        assertEquals(403, locked.code())
        // The 403 body has the same JSON shape as a success, so it is parsed as
        // GatedLessonResponse to reach its message.
        val message = Gson().fromJson(locked.response()!!.errorBody()!!.string(), GatedLessonResponse::class.java).message
        assertTrue(message!!.contains("skip ahead"))

        complete("english-phonics-1", 1)
        val open = api.getGatedLesson("english-phonics-1", 2)
        assertEquals(2, open.data!!.lesson!!.order)
        assertEquals("english-phonics-1", open.data!!.pack!!.pack_id)

        // In a linear course the next track stays shut until the first is done.
        api.setCourse(SetCourseRequest("foundation-literacy"))
        // Setting the course makes the tracks linear, so the second pack stays closed while the
        // first is unfinished.
        assertEquals(403, httpError { api.getGatedLesson("english-phonics-2", 1) }.code())
        // After lessons 1 and 2 of the first pack, the state counts 2 done there and moves
        // currentIdx to 1, the second track.
        complete("english-phonics-1", 2)
        val state = api.getCourseState().data!!
        assertEquals(listOf("english-phonics-1", "english-phonics-2"), state.tracks)
        assertEquals(2, state.done["english-phonics-1"])
        assertEquals(1, state.currentIdx)
        assertEquals(1, api.getGatedLesson("english-phonics-2", 1).data!!.lesson!!.order)
        // After the last lesson of the first track, the curriculum points to lesson 1 of the next
        // pack.
        val next = api.getCurriculumNext("english-phonics-1", 2).data!!.next!!
        assertEquals("english-phonics-2" to 1, next.packId to next.order)
    }

    @Test
    fun progressSummaryCountsCompletedLessons() = runBlocking {
        enrol()
        // Three events, with lesson 2 sent twice. lessonsCompleted counts 2 distinct lessons,
        // while the totals add up every event: 3+1+4 = 8 correct out of 4+4+4 = 12 attempted, so
        // accuracy is 8/12 ≈ 0.667.
        complete("numeracy-foundation-1", 1, correct = 3, total = 4)
        complete("numeracy-foundation-1", 2, correct = 1, total = 4)
        complete("numeracy-foundation-1", 2, correct = 4, total = 4)
        val s = api.getStudentSummary(device).data!!
        assertEquals(2, s.lessonsCompleted)
        assertEquals(8 to 12, s.correctTotal to s.attemptedTotal)
        assertEquals(8.0 / 12, s.accuracy!!, 1e-9)
        // All events fall on the same day, so the streak is 1.
        assertEquals(1, s.streakDays)
        val track = s.activeTracks.single()
        assertEquals("numeracy-foundation-1" to 2, track.packId to track.lessonsCompleted)
    }

    @Test
    fun assignmentIsSubmittedAndGradedByTheGradersRules() = runBlocking {
        enrol()
        val next = api.getNextAssignment().data!!
        val a = next.next!!
        assertEquals(0, next.passed)

        // Text this short scores 0 and does not pass.
        val short = api.submitAssignment(AssignmentSubmitRequest(a.slug, "Too short.")).data!!
        assertEquals(0 to false, short.score to short.passed)

        val body = (listOf("I") + a.rubric.drop(1) + List(a.minWords) { "word" }).joinToString(" ")
        val graded = api.submitAssignment(AssignmentSubmitRequest(a.slug, body)).data!!
        val local = AssignmentGrader.grade(body, a.minWords, a.rubric)
        assertEquals(local.score to local.passed, graded.score to graded.passed)
        assertTrue(graded.passed)

        // Submissions are listed newest first: the passing score, then the earlier 0.
        assertEquals(listOf(graded.score, 0), api.getMyAssignments().data!!.submissions.map { it.score })
        val after = api.getNextAssignment().data!!
        // One pass moves the count to 1 and offers a different assignment.
        assertEquals(1, after.passed)
        assertNotEquals(a.slug, after.next!!.slug)
    }

    @Test
    fun certificateRefusedBeforeCompletionThenIssuedOnce() = runBlocking {
        val id = enrol()
        val request = CertificateIssueRequest(id, "Ada", "work-comm-1", ageBand = "AD", classYear = 2026)
        complete("work-comm-1", 1)
        // With only lesson 1 of the pack complete, issuing is refused with 409.
        assertEquals(409, httpError { api.issueCertificate(request) }.code())

        complete("work-comm-1", 2)
        val cert = api.issueCertificate(request).data!!
        assertEquals(id, cert.studentId)
        assertFalse(cert.revoked)
        // Asking again after issue returns the same code rather than a new certificate.
        assertEquals(cert.code, api.issueCertificate(request).data!!.code)
        // The passport lists exactly the one issued certificate.
        assertEquals(listOf(cert.code), api.getPassport(id).data!!.certificates.map { it.code })
    }
}
