package com.example.edulearn.ui.screens

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.example.edulearn.TestBackend
import androidx.datastore.preferences.core.edit
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.deviceDataStore
import com.example.edulearn.data.network.ApiClient
import com.example.edulearn.data.network.AuthHolder
import com.example.edulearn.data.network.AuthRegisterRequest
import com.example.edulearn.ui.viewmodels.EduViewModel
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Base of the screen tests: a compose rule (its host activity made known to the package manager
 * first), the stand-in backend, and the real view model for a fresh student of each test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class ScreenTest {
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The screens' effects run on a standard test dispatcher, on the test thread, as the app's run
     * on the main thread. With the default unconfined one, a view model updating its state from a
     * background thread resumes the screen's collector, and with it a recomposition, on that
     * thread; now and then the screen then stops following its state. [until] and [hear] advance
     * the compose clock, which runs what is queued there.
     */
    @OptIn(ExperimentalTestApi::class)
    val compose = createComposeRule(StandardTestDispatcher())
    private val stores = mutableListOf<ViewModelStore>()

    private val host = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Before
    fun backend() {
        TestBackend.start()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        AuthHolder.token = null
        // A new device too, since the server keeps progress by device.
        runBlocking { StudentProfileStore.clear(app); app.deviceDataStore.edit { it.clear() } }
    }

    @After
    fun clear() = stores.forEach { it.clear() }

    /**
     * Runs the main looper and the compose clock until [done] holds (20 s at most); a timeout names
     * [what] and shows the screen, if any.
     */
    fun until(what: String = "the condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) {
                "Timed out waiting for $what. Screen: " +
                    runCatching { compose.onAllNodes(isRoot())[0].printToString() }.getOrElse { "none yet" }
            }
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(20)
        }
        compose.mainClock.advanceTimeByFrame()
    }

    /** A new student registered on the server and signed in through the view model. */
    fun signedIn(ageBand: String = "AD"): Pair<String, EduViewModel> {
        val id = "T-" + UUID.randomUUID().toString().take(8).uppercase()
        runBlocking { ApiClient.apiService.authRegister(AuthRegisterRequest(id, UUID.randomUUID().toString(), "Ada", ageBand, listOf("en"), "pw-$id")) }
        val store = ViewModelStore().also { stores += it }
        val vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[EduViewModel::class.java]
        until("the view model's start (enrolmentChecked)") { vm.enrolmentChecked.value }
        runBlocking { vm.login(id, "pw-$id") }
        return id to vm
    }

    /** Makes a speech recognition service known, so the view model's speech to text is available. */
    fun withRecognizer() {
        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "rec"; name = "rec.Service" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
    }

    /** The recognizer hears [words]. */
    fun hear(vararg words: String) {
        compose.waitForIdle()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*words)) },
        )
        compose.mainClock.advanceTimeByFrame()
    }
}
