/*
 * Tests speech input and the offline model. NativeSttManager is driven through Robolectric's
 * speech recognizer shadow, after a fake recognition service is registered so the manager finds
 * one. Results and errors are read back from its callbacks. ModelDownloader is pointed through a
 * system property at a local HTTP server serving in-memory zip archives, one good and two bad.
 * SyllableRecognizer is checked to report that it needs a download before any model is installed.
 */
package com.example.edulearn.services

import android.app.Application
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Speech to text (NativeSttManager) and the offline model download (ModelDownloader, SyllableRecognizer). */
@RunWith(AndroidJUnit4::class)
class SpeechInputTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun recognitionResultAndErrorReachTheListeners() {
        // Registers a recognition service in the shadow package manager, so the manager finds a
        // recognizer and reports itself available.
        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "rec"; name = "rec.Service" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
        val stt = NativeSttManager(app)
        val results = mutableListOf<List<String>>()
        val top = mutableListOf<String>()
        val errors = mutableListOf<Pair<Int, String>>()
        stt.onResults = { results += it }
        stt.onResult = { top += it }
        stt.onSttError = { code, msg -> errors += code to msg }
        stt.initialize()
        assertTrue(stt.isAvailable)

        stt.startListening(Locale.UK)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Locale.UK is passed on as the language tag en-GB.
        assertEquals("en-GB", recognizer.lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
        // The first result is blank.
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" ", "car", "core"))
        })
        // The blank entry is dropped from the full list, and the top result is the first remaining
        // one.
        assertEquals(listOf(listOf("car", "core")), results)
        assertEquals(listOf("car"), top)

        // A stop once the session has ended arms no "no speech heard" timeout.
        stt.stopListening()
        // Advances 20 seconds of main-looper time so a pending timeout would have fired and shown
        // up in errors.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertEquals(listOf<Pair<Int, String>>(), errors)

        stt.startListening(Locale.UK)
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        // NO_MATCH reaches onSttError with its code and a readable message.
        assertEquals(listOf(SpeechRecognizer.ERROR_NO_MATCH to "didn't catch that"), errors)
    }

    /**
     * Builds a zip in memory in which each named entry holds the single byte "x".
     */
    private fun zip(vararg entries: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); z.write("x".toByteArray()); z.closeEntry() } }
    }.toByteArray()

    @Test
    fun modelArchiveDownloadedAndInstalledBadOnesRefused() {
        // A complete archive; one without conf/model.conf; and one with an entry whose path climbs
        // out of the target folder.
        val archives = mapOf(
            "/model.zip" to zip("conf/model.conf", "am/final.mdl"),
            "/noconf.zip" to zip("am/final.mdl"),
            "/escape.zip" to zip("conf/model.conf", "../escaped.txt"),
        )
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = archives[ex.requestURI.path]
            // A length of -1 tells HttpServer that no body follows, as used for the 404.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
        val previousUrl = System.getProperty("edulearn.modelUrl")
        // Points the model URL at one archive and downloads it. The result is null on success or a
        // user-facing message on failure.
        fun download(path: String): String? {
            System.setProperty("edulearn.modelUrl", "http://127.0.0.1:${server.address.port}$path")
            return ModelDownloader.download(app) {}
        }
        try {
            val recognizer = SyllableRecognizer(app)
            val ready = mutableListOf<Boolean>()
            recognizer.onStateReady = { ready += it }
            recognizer.prepare()
            // Runs the main looper so the state callback posted by prepare is delivered.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(SyllableRecognizer.State.NEEDS_DOWNLOAD, recognizer.state)
            assertEquals(listOf(false), ready)

            // A path the server does not know gives 404.
            assertEquals("The model server answered 404. Please try again.", download("/none.zip"))
            assertEquals("The downloaded model is incomplete. Please try again.", download("/noconf.zip"))
            assertEquals("The model file looks corrupted. Please try again.", download("/escape.zip"))
            // The climbing entry must not have been written outside the model folder.
            assertFalse(File(app.filesDir, "escaped.txt").exists())
            // After the three failures, no model counts as installed.
            assertFalse(ModelDownloader.isModelReady(app))

            val progress = mutableListOf<Int>()
            System.setProperty("edulearn.modelUrl", "http://127.0.0.1:${server.address.port}/model.zip")
            assertNull(ModelDownloader.download(app) { progress += it })
            assertTrue(ModelDownloader.isModelReady(app))
            assertTrue(File(ModelDownloader.modelDir(app), "conf/model.conf").isFile)
            // Only the final three progress steps are checked, since earlier values depend on how
            // the download is chunked.
            assertEquals(listOf(90, 95, 100), progress.takeLast(3))
        } finally {
            server.stop(0)
            // Restores the model URL so later tests use the shared server.
            if (previousUrl == null) System.clearProperty("edulearn.modelUrl")
            else System.setProperty("edulearn.modelUrl", previousUrl)
        }
    }
}
