package com.example.edulearn.services

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.concurrent.thread
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * Offline syllable capture.
 *
 * The Vosk [Model] is loaded once on a background thread and reused for every hold.
 * Each hold creates a [Recognizer] on worker threads, streams 16 kHz mono into it via
 * [AudioRecord], then maps the final hypothesis back to a canonical syllable.
 *
 * **All panel callbacks ([onPartial]/[onSyllable]/…) are delivered on the MAIN
 * thread, at most once per hold.** A watchdog stops capturing after a time limit,
 * and [cancelHold] silences a hold so a stale result can't reach a detached UI.
 */
class SyllableRecognizer(private val appContext: Context) {

    enum class State { LOADING, READY, UNAVAILABLE, NEEDS_DOWNLOAD }

    private val main = Handler(Looper.getMainLooper())

    @Volatile var state: State = State.LOADING
        private set

    /** Vosk model — loaded once on a background thread, reused for every hold. */
    private var model: Model? = null

    /** Main-thread callbacks (always delivered on [main]). */
    var onPartial: ((String) -> Unit)? = null
    var onSyllable: ((canonical: String?, rawWords: String) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onStateReady: ((Boolean) -> Unit)? = null

    // Per-hold state.
    @Volatile private var capturing = false
    /**
     * Every result path checks and sets this flag on the main thread, so each hold yields at most
     * one of onError or onSyllable. cancelHold sets it early, which makes the capture thread's
     * final post drop its result.
     */
    @Volatile private var delivered = true   // true until a fresh hold begins
    private var captureThread: Thread? = null
    private var watchdog: Runnable? = null
    private var holdStartMs = 0L

    // ------------- Lifecycle -------------

    /**
     * Build the grammar JSON for Vosk — the cleaned target phrases (or [SttSyllables.GRAMMAR_PHRASES]
     * when none are given) plus the catch-all `[unk]`.
     */
    private fun grammarJsonOf(phrases: List<String>): String {
        // Quotes are stripped because phrases are placed inside JSON string literals without
        // escaping. For example, ["ba", " ba ", "\"ka\""] gives ["ba","ka"].
        val clean = phrases
            .map { it.replace("\"", "").trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .ifEmpty { SttSyllables.GRAMMAR_PHRASES }
        // For ["ba","ka"] this gives ["ba","ka","[unk]"].
        return (clean + "[unk]").joinToString(",", "[", "]") { "\"$it\"" }
    }

    /** Open the downloaded model, loading it off the main thread. */
    fun prepare() {
        // The callback is posted even when the model is already loaded, so every prepare call gets
        // an onStateReady.
        if (model != null) { state = State.READY; main.post { onStateReady?.invoke(true) }; return }
        if (!ModelDownloader.isModelReady(appContext)) {
            state = State.NEEDS_DOWNLOAD
            main.post { onStateReady?.invoke(false) }
            return
        }
        state = State.LOADING
        thread(name = "vosk-model-load") {
            try {
                val m = Model(ModelDownloader.modelDir(appContext).absolutePath)
                // The model is assigned before the state becomes READY, because isReady needs
                // both.
                model = m
                state = State.READY
                main.post { onStateReady?.invoke(true) }
            } catch (e: Throwable) {
                state = State.UNAVAILABLE
                main.post {
                    onStateReady?.invoke(false)
                    onError?.invoke(e.message ?: "Could not load the speech model")
                }
            }
        }
    }

    val isReady: Boolean get() = state == State.READY && model != null

    // ------------- Hold capture -------------

    /**
     * Begin holding the mic. [grammarPhrases] constrain recognition to the target choices.
     * Pass the current syllable's choice phrases.
     */
    fun beginHold(grammarPhrases: List<String> = emptyList()) {
        // No hold starts here and delivered is left as is, so a following endHold reports no miss.
        val m = model ?: run { main.post { onError?.invoke("Speech model not ready yet") }; return }
        // captureThread is cleared only by the capture thread's final main-thread post, so a new
        // hold cannot start until the previous one has finished posting.
        if (capturing || captureThread != null) return  // guard double-press
        delivered = false
        holdStartMs = SystemClock.elapsedRealtime()

        val rec = try {
            Recognizer(m, SAMPLE_RATE, grammarJsonOf(grammarPhrases))
        } catch (e: Throwable) {
            // Grammar path failed — fall back to unconstrained (still better than crashing).
            runCatching { Recognizer(m, SAMPLE_RATE) }.getOrElse {
                main.post { if (!delivered) { delivered = true; onError?.invoke("Speech engine couldn't start") } }
                return
            }
        }
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE.toInt(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        ).let { if (it > 0) it else 4096 }.coerceAtLeast(SAMPLE_RATE.toInt())  // at least 16000 bytes

        val ar = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE.toInt(),
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf
            )
        } catch (e: Throwable) {
            runCatching { rec.close() }
            main.post { if (!delivered) { delivered = true; onError?.invoke("The microphone isn't available right now") } }
            return
        }
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { ar.release() }
            runCatching { rec.close() }
            main.post { if (!delivered) { delivered = true; onError?.invoke("Microphone permission is needed to hear you") } }
            return
        }

        capturing = true
        armWatchdog(30_000)
        captureThread = thread(isDaemon = true, name = "syllable-hold") {
            val buf = ByteArray(minBuf)
            try {
                ar.startRecording()
                while (capturing) {
                    val n = ar.read(buf, 0, buf.size)
                    if (n > 0) {
                        // acceptWaveForm returns true when Vosk ends an utterance. Partials are
                        // read only while the utterance is still open.
                        if (!rec.acceptWaveForm(buf, n)) {
                            // Stream partials so the panel shows live feedback.
                            extract(rec.partialResult, "partial")?.let { p ->
                                if (p.isNotBlank() && p != "[unk]") {
                                    main.post { if (!delivered) onPartial?.invoke(p.prettify()) }
                                }
                            }
                        }
                    } else if (n < 0) break
                }
            } catch (_: Throwable) { /* record error — deliver whatever we have */ }

            runCatching { ar.stop() }
            runCatching { ar.release() }
            val raw = runCatching { extract(rec.finalResult, "text") }.getOrNull()
            runCatching { rec.close() }

            // Timed after the recorder has stopped. A 200 ms hold is under MIN_HOLD_MS (350), so
            // it reports a miss with empty words.
            val tooShort = SystemClock.elapsedRealtime() - holdStartMs < MIN_HOLD_MS
            main.post {
                // This runs even when the result is dropped, so the watchdog is cleared and the
                // next hold can begin.
                cancelWatchdog()
                captureThread = null
                if (delivered) return@post
                delivered = true
                val text = raw?.trim().orEmpty()
                if (tooShort || text.isBlank() || text == "[unk]") {
                    // Too-short (mistap), empty or "[unk]" result → miss with no syllable; too-short
                    // holds report no words.
                    onSyllable?.invoke(null, if (tooShort) "" else text)
                } else {
                    onSyllable?.invoke(SttSyllables.resolveSyllable(text), text)
                }
            }
        }
    }

    /** Release the hold. Idempotent. */
    fun endHold() {
        capturing = false
        // A start failure can post its error after this call. Whichever post runs first sets
        // delivered, so only one message reaches the panel.
        if (captureThread == null && !delivered) {
            // beginHold was called but never started a capture (e.g. the recognizer or microphone
            // failed to start) — close the hold as a silent miss.
            delivered = true
            main.post { cancelWatchdog(); onSyllable?.invoke(null, "") }
        }
    }

    /** Abort any in-flight hold without delivering a result. */
    fun cancelHold() {
        delivered = true
        capturing = false
        main.post { cancelWatchdog() }
    }

    /** Release everything. */
    fun shutdown() {
        cancelHold()
        runCatching { model?.close() }
        model = null
    }

    // ------------- Internals -------------

    private fun armWatchdog(delayMs: Long) {
        cancelWatchdog()
        val r = Runnable {
            watchdog = null
            // This only ends the read loop. The result still comes from the capture thread's own
            // post.
            capturing = false
            // captureThread (if hanging) delivers on its own when it finally returns.
        }
        watchdog = r
        main.postDelayed(r, delayMs)
    }

    private fun cancelWatchdog() {
        watchdog?.let { main.removeCallbacks(it) }
        watchdog = null
    }

    private fun extract(hypothesisJson: String?, key: String): String? {
        if (hypothesisJson.isNullOrBlank()) return null
        // A missing key gives "", which is returned as null, like a blank value.
        return try { JSONObject(hypothesisJson).optString(key, "").trim().ifBlank { null } }
        catch (e: Exception) { null }
    }

    /**
     * Falls back to the raw words when no canonical syllable matches.
     */
    private fun String.prettify(): String = SttSyllables.resolveSyllable(this) ?: this

    private companion object {
        const val SAMPLE_RATE = 16000.0f
        /** Holds shorter than this are treated as a mistap, not a syllable. */
        const val MIN_HOLD_MS = 350L
    }
}
