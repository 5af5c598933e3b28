package com.example.edulearn.ui.viewmodels

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.network.ApiService
import com.example.edulearn.data.network.EventRequest
import com.example.edulearn.data.network.ProgressRequest
import com.example.edulearn.services.NativeSttManager
import com.example.edulearn.services.SpeechMode
import com.example.edulearn.services.SyllableRecognizer
import com.example.edulearn.services.TtsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

class EduViewModel(application: Application) : AndroidViewModel(application) {

    // ── Backend API ─────────────────────────────────────────
    private val api: ApiService = RetrofitClient.apiService

    /**
     * Fire-and-forget: post a single telemetry event to the backend on the IO
     * dispatcher. Failure is swallowed (backend offline / network error) so
     * logging never blocks or crashes the app.
     */
    fun logEvent(eventType: String, payload: Map<String, Any?>) {
        viewModelScope.launch(Dispatchers.IO) {
            // Without a device id the event is dropped rather than queued, so events sent before
            // the id loads are lost.
            val deviceId = _deviceId.value ?: return@launch
            try {
                api.postEvent(EventRequest(deviceId, eventType, payload))
            } catch (e: Exception) {
                Log.w("EduViewModel", "logEvent failed (will not retry): ${e.message}")
            }
        }
    }

    /**
     * Fire-and-forget: send a lesson mastery status to the backend on IO.
     * Same silent-failure contract as logEvent.
     */
    fun reportProgress(lessonType: String, lessonId: Int, isMastered: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // As in logEvent, progress reported before the device id exists is discarded.
            val deviceId = _deviceId.value ?: return@launch
            try {
                api.postProgress(
                    ProgressRequest(deviceId, lessonType, lessonId, isMastered)
                )
            } catch (e: Exception) {
                Log.w("EduViewModel", "reportProgress failed (will not retry): ${e.message}")
            }
        }
    }

    private var ttsManager: TtsManager? = null
    private var nativeSttManager: NativeSttManager? = null

    // ── Engines / Managers ─────────────────────────────────

    private fun initServices(context: Application) {
        // ── TtsManager ──
        ttsManager = TtsManager(context).apply {
            setOnMessage { msg -> _systemMessage.value = msg }
            setOnSpeakingChanged { speaking -> _ttsSpeaking.value = speaking }
            // Surface the locale that lacks TTS data so the UI can show a banner.
            setOnMissingLanguageData { locale ->
                _missingTtsLocale.value = locale
                Log.w("EduViewModel", "TTS missing data for ${locale.toLanguageTag()} — banner shown")
            }
            // Once that locale is ready, clear the banner.
            setOnLanguageReady { locale ->
                if (_missingTtsLocale.value?.language == locale.language) {
                    _missingTtsLocale.value = null
                }
            }
        }

        // ── NativeSttManager: created on the main thread ──
        Handler(Looper.getMainLooper()).post {
            // This assignment runs later on the main looper, so nativeSttManager and
            // syllableRecognizer stay null until that post runs, and callers must tolerate null.
            nativeSttManager = NativeSttManager(context).apply {
                setOnStateChanged { msg -> _systemMessage.value = msg }
                setOnResult { text ->
                    _sttResult.value = text
                    _sttPartial.value = ""      // final settles; clear the partial preview
                    _sttLevel.value = 0f        // mic-level meter off
                    _sttListening.value = false // final result also ends the listening session
                    _sttError.value = null      // clear stale error
                }
                // The full candidate list alongside the top result.
                setOnResults { list -> _sttCandidates.value = list }
                // Forward partial results to the UI.
                setOnPartialResult { text -> _sttPartial.value = text }
                // Expose engine errors to the UI.
                setOnSttError { _, friendly ->
                    _sttListening.value = false
                    // An error ends the session, so the mic meter is zeroed along with the
                    // listening flag.
                    _sttLevel.value = 0f
                    _sttError.value = friendly
                }
                // Listening-state signals from the recognizer.
                setOnListeningStarted {
                    _sttListening.value = true
                    _sttPartial.value = ""      // fresh session — clear old preview
                    _sttError.value = null      // new session — clear old error
                }
                setOnListeningEnded {
                    _sttListening.value = false
                    _sttLevel.value = 0f        // mic-level meter off
                }
                // Mic-level meter from the recognizer's RMS level.
                setOnRmsLevel { rms -> _sttLevel.value = rms }
                // Listeners are attached before initialize() so no early callback is missed.
                initialize()

                // Availability is read only after initialize() has run.
                _sttAvailable.value = isAvailable()
            }
            // ── SyllableRecognizer ──
            syllableRecognizer = SyllableRecognizer(context).apply {
                setOnStateReady { ready ->
                    _recognizerReady.value = ready
                    // Reconcile the speech-model banner: a ready recognizer hides it,
                    // one whose model still needs downloading marks it as needed.
                    _speechModel.value = when {
                        ready -> SpeechModelState.Hidden
                        // This state is read when the callback fires; any other not-ready state
                        // leaves the banner as it is.
                        state == SyllableRecognizer.State.NEEDS_DOWNLOAD -> SpeechModelState.Needed
                        else -> _speechModel.value
                    }
                }
                setOnPartial { text -> _sylPartial.value = text }
                setOnSyllable { best, variants ->
                    _sylListening.value = false
                    _sylPartial.value = ""
                    // Each result gets a new sylSeq number, so a repeat of the same syllable still
                    // arrives as a distinct value.
                    _sylHeard.value = SyllableHeard(best, variants, ++sylSeq)
                }
                setOnError {
                    _sylListening.value = false
                    _sylPartial.value = ""
                    // An error also produces a result, with no best match and empty variants, so a
                    // waiting listener is always answered.
                    _sylHeard.value = SyllableHeard(null, "", ++sylSeq)
                }
                prepare()
            }
        }
    }

    // ── Audio Interface ────────────────────────────────────

    fun speakText(text: String) {
        // Flag speaking up-front, before the coroutine starts.
        _ttsSpeaking.value = true
        // The language is read now, so a locale change after this call does not affect this
        // utterance.
        val lang = currentLocale.language
        // The coroutine is tied to the ViewModel lifetime and cancels when the
        // ViewModel is cleared.
        viewModelScope.launch { speakTextBody(lang, text, this@EduViewModel) }
    }

    /**
     * Speak [text] in the voice of the tutor [tutorId]. Unless [queue] is set, the
     * speaking flag is raised before the coroutine starts so awaitTtsIdle sees it.
     */
    fun speakAsTutor(
        text: String,
        tutorId: String?,
        queue: Boolean = false,
        mode: SpeechMode = SpeechMode.TEACHING,
    ) {
        // Resolve persona + flip the flag synchronously so any awaitTtsIdle caller
        // arriving milliseconds later sees the speaking state correctly.
        val persona = com.example.edulearn.services.TutorVoices.forId(tutorId)
        // A queued utterance leaves the flag untouched, so awaitTtsIdle called right after may
        // return before it starts.
        if (!queue) _ttsSpeaking.value = true
        val lang = currentLocale.language
        viewModelScope.launch {
            speakAsTutorBody(mode, lang, text, persona, this@EduViewModel, queue)
        }
    }

    /**
     * Suspend until the current utterance finishes (or a timeout elapses).
     */
    suspend fun awaitTtsIdle(timeoutMs: Long = 9_000L) {
        // With no speech in progress this returns at once, without waiting.
        if (!_ttsSpeaking.value) return
        withTimeoutOrNull(timeoutMs) { ttsSpeaking.first { !it } }
        // This clears the flag even if the timeout expired mid-utterance, so later callers are not
        // held by a stuck flag.
        _ttsSpeaking.value = false  // Clear the flag, also when the timeout fired
    }

    /**
     * Whether the tutor's persona voice is available with better than fallback
     * confidence for the current locale. A missing or blank tutor id is never
     * confident; without a TTS manager or a confidence result it is assumed confident.
     */
    fun tutorPersonaConfident(tutorId: String?): Boolean {
        if (tutorId.isNullOrBlank()) return false
        // With no TTS manager the result is null, which is not FALLBACK, so this returns true.
        return ttsManager?.personaVoiceConfidence(tutorId, currentLocale) != TtsManager.VoiceConfidence.FALLBACK
    }

}
