package com.example.edulearn.ui.viewmodels

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.example.edulearn.TestBackend
import com.example.edulearn.data.AgeBand
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.network.ApiClient
import com.example.edulearn.data.network.AuthHolder
import com.example.edulearn.data.network.AuthLoginRequest
import com.example.edulearn.data.network.AuthRegisterRequest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import retrofit2.HttpException

/** The view model as the app makes it, against the stand-in backend; every test has its own student. */
@RunWith(RobolectricTestRunner::class)
class EduViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every store made by model is collected here, so tearDown can clear each one and end its view
     * model.
     */
    private val stores = mutableListOf<ViewModelStore>()

    /**
     * Each test starts online, with no token in memory and no local profile; unlike the screen
     * tests, the device data store is kept.
     */
    @Before
    fun setUp() {
        TestBackend.start()
        online(true)
        AuthHolder.token = null
        runBlocking { StudentProfileStore.clear(app) }
    }

    @After
    fun tearDown() = stores.forEach { it.clear() }

    // ---------------------------------------------------------------- start-up, sign-in, enrolment

    @Test
    fun startUpRestoresNoProfileAProfileWithoutTokenAndASignedInStudent() {
        // With nothing stored, there is no profile and no token, but a device id is still made.
        model().let { vm ->
            assertNull(vm.studentProfile.value)
            assertFalse(vm.hasAuthToken.value)
            assertNotNull(vm.deviceId.value)
        }
        // A profile enrolled only on the device is restored, but with no token.
        val local = runBlocking { StudentProfileStore.enrol(app, "Ada", AgeBand.ADULT, listOf("en"), null, "en") }
        model().let { vm ->
            assertEquals(local, vm.studentProfile.value)
            assertFalse(vm.hasAuthToken.value)
        }
        // The student also sets a course here, so the restore at the end has a course gate to
        // load.
        val (id, _) = signedIn().also { (_, vm) -> inCourse(vm) }
        val token = AuthHolder.token
        AuthHolder.token = null // a new process starts with the token only on disk
        val vm = model()
        assertEquals(id, vm.studentProfile.value?.studentId)
        assertTrue(vm.hasAuthToken.value)
        // The restore puts the stored token back into AuthHolder.
        assertEquals(token, AuthHolder.token)
        await { vm.courseGate.value?.course == COURSE }
    }

    @Test
    fun loginWithGoodAndWrongPassword() {
        val (id, password) = newStudent()
        val vm = model()
        // The refusal carries the same words as the backend's 401 reply and leaves nothing signed
        // in.
        val refused = assertThrows(IllegalStateException::class.java) { runBlocking { vm.login(id, "not-$password") } }
        assertEquals("Wrong Student ID or password.", refused.message)
        assertNull(vm.studentProfile.value)
        assertFalse(vm.hasAuthToken.value)
        // authBusy is checked after the failure too, so an error cannot leave the model stuck
        // busy.
        assertFalse(vm.authBusy.value)
        // The id is sent trimmed and upper-cased.
        val profile = runBlocking { vm.login(" ${id.lowercase()} ", password) }
        assertEquals(id, profile.studentId)
        assertEquals(profile, vm.studentProfile.value)
        assertTrue(vm.hasAuthToken.value)
        assertEquals(AuthHolder.token, runBlocking { StudentProfileStore.authToken(app) })
        assertFalse(vm.authBusy.value)
    }

    @Test
    fun enrolmentRegistersTheStudentAndSignsIn() {
        val vm = model()
        val profile = runBlocking {
            // Enrols with "fr" as the teaching language, which the locale check below follows.
            vm.enrolStudent("Ada", AgeBand.JUNIOR_SECONDARY, listOf("en", "fr"), "1234", "fr", "secret-9", "ada@example.org")
        }
        assertEquals(profile, vm.studentProfile.value)
        assertTrue(vm.hasAuthToken.value)
        assertEquals("fr", vm.currentLocale.language)
        assertEquals(AuthHolder.token, runBlocking { StudentProfileStore.authToken(app) })
        // The server knows the student by the ID the app shows.
        assertEquals("success", runBlocking { ApiClient.apiService.authLogin(AuthLoginRequest(profile.studentId, "secret-9")) }.status)
        // A Student ID that is taken is refused with the server's own message.
        val refused = runCatching { runBlocking { vm.enrolStudentAuth(profile, "other-device", "secret-0", app) } }
        assertEquals("That Student ID is already taken.", refused.exceptionOrNull()?.message)
    }

    // ---------------------------------------------------------------- lessons

    @Test
    fun lessonsOpenLockWithTheServersMessageAndOpenOfflineFromCache() {
        val (_, vm) = signedIn()
        open(vm, 1)
        assertEquals("$PACK-l1", vm.currentLesson.value?.id)
        // Signed in and online, the server hands out this one lesson in its pack.
        assertEquals(1, vm.currentPack.value?.lessons?.size)
        // No course is set, so no local gate: only the server can lock this one.
        open(vm, 2)
        assertNull(vm.currentLesson.value)
        // Without any completion, the backend counts 0 done lessons, so order 2 is more than 0 + 1
        // and is refused with this message.
        assertEquals("You cannot skip ahead — finish the earlier lessons first.", vm.lessonError.value)
        // Offline no gated request is made: the whole pack comes from the pack cache.
        online(false)
        open(vm, 1)
        assertEquals("$PACK-l1", vm.currentLesson.value?.id)
        // The cache holds the whole pack, two lessons here, unlike the gated reply, which carries
        // one.
        assertEquals(2, vm.currentPack.value?.lessons?.size)
        assertNull(vm.lessonError.value)
    }

    @Test
    fun completingALessonResolvesTheNextLessonAndOpensIt() {
        val (_, vm) = signedIn()
        inCourse(vm)
        vm.completeLesson(PACK, "$PACK-l1", 1, 4, 5)
        // The backend's next lookup finds the lowest order above 1 in the same pack, so the next
        // lesson is order 2.
        await { vm.nextLesson.value != null }
        assertEquals(PACK, vm.nextLesson.value?.packId)
        assertEquals(2, vm.nextLesson.value?.order)
        // Waits for the server to count lesson 1 as done; before that, opening order 2 would be
        // locked because 2 is more than 0 + 1.
        awaitDone(vm, 1)
        open(vm, 2)
        assertEquals("$PACK-l2", vm.currentLesson.value?.id)
    }

    @Test
    fun graduatingATrackIssuesItsCertificate() {
        val (id, vm) = signedIn()
        inCourse(vm)
        vm.completeLesson(PACK, "$PACK-l1", 1, 5, 5)
        vm.completeLesson(PACK, "$PACK-l2", 2, 4, 5)
        // The backend issues a track certificate only once the done run reaches the pack's lesson
        // count.
        awaitDone(vm, 2)
        // The padded name still gives a certificate named exactly PACK.
        vm.graduate(" $PACK ")
        await { vm.certificate.value != null }
        assertEquals(id, vm.certificate.value?.studentId)
        assertEquals(PACK, vm.certificate.value?.trackName)
        assertEquals(listOf(PACK), vm.studentProfile.value?.alumniTracks)
    }

    // ---------------------------------------------------------------- settings

    @Test
    fun countryReappliesTheAccentAndTeachingLanguageIsSaved() {
        // Only a local profile is made here, with no sign-in, so these settings are tested on the
        // device alone.
        runBlocking { StudentProfileStore.enrol(app, "Ada", AgeBand.ADULT, listOf("en"), null, "en") }
        val vm = model()
        await { vm.currentLocale == Locale("en", "GB") } // applied just after the restore
        var applied = 0
        // The lower-case "ng" is stored as "NG" and becomes the country of the English locale.
        vm.setCountry("ng") { applied++ }
        await { applied == 1 }
        assertEquals("NG", runBlocking { StudentProfileStore.country(app) })
        assertEquals(Locale("en", "NG"), vm.currentLocale)

        vm.setTeachingLanguage("sw") { applied++ }
        await { applied == 2 }
        assertEquals("sw", vm.studentProfile.value?.teachingLanguageCode)
        assertEquals("sw", runBlocking { StudentProfileStore.get(app) }?.teachingLanguageCode)
        assertEquals("sw", vm.currentLocale.language)
        // An unknown code clears it, and speech falls back to the known languages in the country's accent.
        vm.setTeachingLanguage("zz") { applied++ }
        await { applied == 3 }
        assertNull(runBlocking { StudentProfileStore.get(app) }?.teachingLanguageCode)
        // Once the teaching language is cleared, speech uses English with the accent of the
        // country set earlier.
        assertEquals(Locale("en", "NG"), vm.currentLocale)
    }

    @Test
    fun deletingTheAccountRemovesItOnTheServerAndOnTheDevice() {
        val (id, vm) = signedIn()
        var done = false
        vm.deleteAccount { done = true }
        await { done }
        assertNull(vm.studentProfile.value)
        assertFalse(vm.hasAuthToken.value)
        assertNull(AuthHolder.token)
        assertNull(runBlocking { StudentProfileStore.get(app) })
        // After deletion, the stored token reads as an empty string rather than null.
        assertEquals("", runBlocking { StudentProfileStore.authToken(app) })
        val e = assertThrows(HttpException::class.java) {
            runBlocking { ApiClient.apiService.authLogin(AuthLoginRequest(id, "pw-$id")) }
        }
        // The backend marks the account deleted and drops its tokens, so signing in again gets a
        // 401.
        assertEquals(401, e.code())
    }

    // ---------------------------------------------------------------- helpers

    /** A view model made as the app makes it, once its start-up restore has finished. */
    private fun model(): EduViewModel {
        val store = ViewModelStore().also { stores += it }
        // The Android factory makes the model with the Application, as the app does.
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[EduViewModel::class.java]
        // Many tests read the model's state at once, so it is returned only after its start-up
        // restore has finished.
        await { vm.enrolmentChecked.value }
        return vm
    }

    /** A new student on the server, with a device of its own; returns the id and password. */
    private fun newStudent(): Pair<String, String> {
        // The id is "T-" plus the first 8 characters of a random UUID in upper case, for example
        // "T-1A2B3C4D", so tests never share a student.
        val id = "T-" + UUID.randomUUID().toString().take(8).uppercase()
        // A random UUID serves as the device id, so no device's events carry over between tests.
        val request = AuthRegisterRequest(id, UUID.randomUUID().toString(), "Ada", "AD", listOf("en"), "pw-$id")
        runBlocking { ApiClient.apiService.authRegister(request) }
        return id to "pw-$id"
    }

    private fun signedIn(): Pair<String, EduViewModel> {
        val (id, password) = newStudent()
        val vm = model()
        // Blocks until the sign-in returns, so the token and profile are set when signedIn
        // returns.
        runBlocking { vm.login(id, password) }
        return id to vm
    }

    /**
     * Sets the course through the model and waits until the refreshed gate reports it.
     */
    private fun inCourse(vm: EduViewModel) {
        vm.setCourse(COURSE)
        await { vm.courseGate.value?.course == COURSE }
    }

    /** Waits until the server counts [n] lessons of the pack done (the events are sent in the background). */
    private fun awaitDone(vm: EduViewModel, n: Int) = await {
        // The gate is fetched again on each poll, because the completion events reach the server
        // in the background.
        vm.refreshCourseGate()
        vm.courseGate.value?.done?.get(PACK) == n
    }

    private fun open(vm: EduViewModel, order: Int) {
        // Clearing first means that a lesson from an earlier open cannot be taken as this open's
        // result, which the locked case depends on.
        vm.clearCurrentLesson()
        vm.loadLesson(PACK, order)
        await { !vm.lessonLoading.value }
    }

    /**
     * When offline, the capabilities stay empty, so the active network has neither INTERNET nor
     * VALIDATED.
     */
    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Runs the main looper until [done] holds (10 s at most). */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives background threads time to make progress between looper runs.
            Thread.sleep(25)
        }
    }

    private companion object {
        const val PACK = "english-phonics-1"
        const val COURSE = "foundation-literacy"
    }
}
