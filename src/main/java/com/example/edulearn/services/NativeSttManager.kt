/*
 * Wraps Android's SpeechRecognizer to turn microphone audio into text. Results, errors, status
 * strings and a 0–1 loudness level are delivered through nullable callback properties. Call
 * initialize first: it checks availability, creates the recognizer and installs a listener whose
 * events drive those callbacks. startListening then opens a session, and stopListening, cancel and
 * destroy end it. One watchdog Runnable on the main thread is re-armed with a new delay at each
 * listener stage. If it fires, it cancels the recognizer and reports ERROR_SPEECH_TIMEOUT.
 */
package com.example.edulearn.services

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import java.util.Locale

/**
 * Native (Android SpeechRecognizer) mic-to-text.
 *  - partial results ON (live transcript)
 *  - EXTRA_MAX_RESULTS = 5 (multiple candidates)
 *  - FREE_FORM language model
 *  - long complete-silence window
 *  - a one-shot watchdog cancels stale sessions so state never stays stuck in "listening".
 * Reports errors (no-speech / no-match / permission) through [onSttError] and [onStateChanged].
 */
class NativeSttManager(private val context: Context) {

    // ── public config / output callbacks ─────────────────────────────────────
    var onListeningStarted: (() -> Unit)? = null
    var onPartialResult: ((String) -> Unit)? = null
    var onResult: ((String) -> Unit)? = null
    var onResults: ((List<String>) -> Unit)? = null   // multiple candidates (top first)
    var onSttError: ((Int, String) -> Unit)? = null
    var onStateChanged: ((String) -> Unit)? = null
    var onRmsLevel: ((Float) -> Unit)? = null
    var onListeningEnded: (() -> Unit)? = null

    /**
     * Set only by initialize. While it is false, startListening reports ERROR_CLIENT instead of
     * starting.
     */
    var isAvailable: Boolean = false
        private set

    /**
     * Null before initialize, after destroy, or when recognition is unavailable, so every use goes
     * through a safe call.
     */
    private var speechRecognizer: SpeechRecognizer? = null
    private val main: Handler = Handler(Looper.getMainLooper())
    /**
     * Holds the single pending timeout. Non-null means a timeout is scheduled, which stopListening
     * treats as a session in progress.
     */
    private var watchdog: Runnable? = null

    /**
     * Assign the callbacks before calling this, because the availability or "Tap to speak" message
     * is sent from here.
     */
    fun initialize() {
        isAvailable = SpeechRecognizer.isRecognitionAvailable(context)
        if (!isAvailable) {
            onStateChanged?.invoke("Speech recognition not available on this device.")
            return
        }
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {
                onStateChanged?.invoke("Listening…"); onListeningStarted?.invoke()
                // Time out if speech never begins.
                armWatchdog(12_000)
            }
            // Once speech begins, the 12 s no-speech timeout is replaced by a 10 s one.
            override fun onBeginningOfSpeech() { armWatchdog(10_000) }   // reset for dictation
            override fun onRmsChanged(rmsdB: Float) {
                // Maps roughly -2..10 dB onto 0..1. For example, rmsdB 4 gives (4 + 2) / 12 = 0.5,
                // while anything below -2 clamps to 0 and anything above 10 clamps to 1.
                val norm = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
                onRmsLevel?.invoke(norm)
            }
            override fun onBufferReceived(buffer: ByteArray?) {}
            // After speech ends, the recognizer gets 4 s to deliver onResults or onError before
            // the watchdog steps in.
            override fun onEndOfSpeech() { onStateChanged?.invoke("Processing…"); onListeningEnded?.invoke(); armWatchdog(4_000) }
            override fun onError(error: Int) {
                // Cleared first so a pending timeout cannot report a second error after this one.
                cancelWatchdog()
                val msg = errorText(error)
                onStateChanged?.invoke("Mic: $msg"); onSttError?.invoke(error, msg)
            }
            override fun onResults(results: Bundle?) {
                cancelWatchdog()
                // Blank candidates are dropped. A missing bundle or list becomes an empty list,
                // which is reported as ERROR_NO_MATCH instead of passing on empty text.
                val texts = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.filter { it.isNotBlank() } ?: emptyList()
                if (texts.isNotEmpty()) {
                    onResults?.invoke(texts)          // multiple candidates
                    onResult?.invoke(texts[0])        // top candidate
                } else {
                    onSttError?.invoke(SpeechRecognizer.ERROR_NO_MATCH, "No words recognised")
                }
                onStateChanged?.invoke("Tap to speak")
            }
            override fun onPartialResults(partialResults: Bundle?) {
                // Fall back to the unstable text only when no recognition list is present.
                val matches = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?: partialResults?.getStringArrayList("android.speech.extra.UNSTABLE_TEXT")
                val text = matches?.firstOrNull { it.isNotBlank() }
                // Each non-blank partial pushes the timeout out to 8 s, so steady dictation is not
                // cut off.
                if (!text.isNullOrBlank()) { onPartialResult?.invoke(text); armWatchdog(8_000) }
            }
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        onStateChanged?.invoke("Tap to speak")
    }

    fun startListening(targetLocale: Locale) {
        if (!isAvailable || speechRecognizer == null) {
            onSttError?.invoke(SpeechRecognizer.ERROR_CLIENT, "Speech recognition unavailable")
            return
        }
        // BCP-47 tag for the recogniser; falls back to en-US for an unknown locale.
        val langTag = runCatching { targetLocale.toLanguageTag() }.getOrNull()
            ?.takeIf { it.isNotBlank() && it != "und" } ?: "en-US"

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, langTag)
            // Up to five candidates, top first, arrive together in onResults.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // Silence thresholds so short pauses don't end the session.
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 3000L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L)
            putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1000L)
        }
        // If onReadyForSpeech follows, its 12 s timeout replaces this 14 s one. If the start
        // throws, the error is reported as ERROR_CLIENT with the exception's message.
        try {
            speechRecognizer?.startListening(intent)
            // Force cancel if nothing starts.
            armWatchdog(14_000)
        } catch (e: Exception) {
            cancelWatchdog()
            onSttError?.invoke(SpeechRecognizer.ERROR_CLIENT, e.localizedMessage ?: "Failed to start mic")
        }
    }

    fun stopListening() {
        // Exceptions are swallowed so stopping always falls through to the watchdog and state
        // update.
        try { speechRecognizer?.stopListening() } catch (_: Exception) {}
        // If neither onResults nor onError follows the stop within 3 s, the watchdog cancels the
        // session and reports a timeout. A pending watchdog means a session is running.
        if (watchdog != null) armWatchdog(3_000)
        // The displayed state resets immediately, even though onResults may still arrive
        // afterwards.
        onStateChanged?.invoke("Tap to speak")
    }

    /**
     * Clears the watchdog before cancelling, so no timeout error or state message is emitted.
     */
    fun cancel() {
        cancelWatchdog()
        try { speechRecognizer?.cancel() } catch (_: Exception) {}
    }

    /**
     * After this, startListening reports ERROR_CLIENT until initialize creates a new recognizer.
     */
    fun destroy() {
        cancelWatchdog()
        try { speechRecognizer?.destroy() } catch (_: Exception) {}
        speechRecognizer = null
    }

    // ── watchdog ─────────────────────────────────────────────────────────────
    private fun armWatchdog(delayMs: Long) {
        // Removing the previous runnable keeps at most one timeout pending, so each stage replaces
        // the last deadline.
        cancelWatchdog()
        // Clears the field first so a later stopListening does not treat the timed-out session as
        // still running.
        val r = Runnable { watchdog = null; try { speechRecognizer?.cancel() } catch (_: Exception) {}; onStateChanged?.invoke("Mic: no speech heard"); onSttError?.invoke(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, "no speech heard") }
        watchdog = r
        main.postDelayed(r, delayMs)
    }
    private fun cancelWatchdog() { watchdog?.let { main.removeCallbacks(it) }; watchdog = null }

    /**
     * Used only for listener errors; any code not listed maps to "unknown error".
     */
    private fun errorText(code: Int): String = when (code) {
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "network timeout"
        SpeechRecognizer.ERROR_NETWORK          -> "network error"
        SpeechRecognizer.ERROR_AUDIO            -> "audio error"
        SpeechRecognizer.ERROR_SERVER           -> "server error"
        SpeechRecognizer.ERROR_CLIENT           -> "client error"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT   -> "no speech heard"
        SpeechRecognizer.ERROR_NO_MATCH         -> "didn't catch that"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY  -> "recogniser busy"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "microphone permission needed"
        else -> "unknown error"
    }
}
