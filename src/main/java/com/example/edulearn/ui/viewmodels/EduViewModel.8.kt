package com.example.edulearn.ui.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.CourseGateState
import com.example.edulearn.data.PackRepository
import com.example.edulearn.data.PackResult
import com.example.edulearn.data.StudentProfile
import com.example.edulearn.data.Translator
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.data.network.Pack
import com.example.edulearn.services.NativeSttManager
import com.example.edulearn.services.SttSyllables
import com.example.edulearn.services.SyllableRecognizer
import com.example.edulearn.services.TtsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Excerpt: this file holds one section of the EduViewModel class. It covers speech-to-text
// and syllable listening control, teaching language and dialect settings, lesson loading,
// and progress recording. Members used here but declared elsewhere in the class:
//   internal fun applyTeachingLocale(teachingLanguageCode: String?, fallbackCodes: List<String>)
//   fun logEvent(eventType: String, payload: Map<String, Any?>)
//   private val WARMUP_PHRASES: List<String> (companion object)
class EduViewModel(private val application: android.app.Application) : AndroidViewModel(application) {

    private var nativeSttManager: NativeSttManager? = null

    /** Hold-to-see syllable worker. */
    internal var syllableRecognizer: SyllableRecognizer? = null

    internal var ttsManager: TtsManager? = null

    /** Final transcript of the last utterance. */
    private val _sttResult = MutableStateFlow("")

    /** N-best transcript list for the same utterance. */
    private val _sttCandidates = MutableStateFlow<List<String>>(emptyList())

    /** Live partial transcript while the student holds the mic. */
    private val _sttPartial = MutableStateFlow("")

    /** Mic input level for the live meter; reset to 0 when listening stops. */
    private val _sttLevel = MutableStateFlow(0f)

    private val _sttListening = MutableStateFlow(false)

    /** Speech-to-text error message; null when there is none. */
    private val _sttError = MutableStateFlow<String?>(null)

    /** Live partial syllable transcript while held. */
    private val _sylPartial = MutableStateFlow("")
    private val _sylListening = MutableStateFlow(false)

    /** Current student profile. */
    internal val _studentProfile = MutableStateFlow<StudentProfile?>(null)

    /** Course gate state used to lock lessons when the pack is opened from the repository. */
    internal val _courseGate = MutableStateFlow<CourseGateState?>(null)

    /**
     * The current pack and lesson are only replaced when a lesson is found.
     */
    internal val _currentPack = MutableStateFlow<Pack?>(null)
    internal val _currentLesson = MutableStateFlow<Lesson?>(null)
    internal val _lessonLoading = MutableStateFlow(false)
    internal val _lessonError = MutableStateFlow<String?>(null)

    internal val _metTutors = MutableStateFlow<Set<String>>(emptySet())

    /** Reduce-animations preference. */
    private val _reduceAnimations = MutableStateFlow(false)

    /** Locale whose TTS voice is missing; drives a dismissible banner. */
    private val _missingTtsLocale = MutableStateFlow<java.util.Locale?>(null)

    /** Locale used for speech recognition and TTS. */
    internal lateinit var currentLocale: java.util.Locale

    fun setDialect(locale: java.util.Locale) {
        currentLocale = locale
        ttsManager?.setDialect(locale)
        // Warm the translator for the chosen dialect; English needs no translation.
        val lang = locale.language
        // Warm-up is skipped for English and for a locale with no language.
        if (lang.isNotBlank() && lang != "en") {
            Translator.warmUp(WARMUP_PHRASES, lang)
        }
    }

    fun dismissMissingTtsBanner() { _missingTtsLocale.value = null }

    /** Clear the previous transcript and start hearing in the current dialect. */
    fun startListening() {
        _sttResult.value = ""
        _sttCandidates.value = emptyList()
        _sttPartial.value = ""
        _sttLevel.value = 0f
        _sttError.value = null
        // SpeechRecognizer must be driven from the main thread, so the call is posted. The
        // transcript state above is cleared at once, before the recognizer actually starts.
        android.os.Handler(android.os.Looper.getMainLooper()).post { nativeSttManager?.startListening(currentLocale) }
    }

    /** Stop hearing and let the recognizer finalise what was captured. */
    fun stopListening() {
        // The flag and level drop at once; the final transcript arrives later through the
        // recognizer.
        android.os.Handler(android.os.Looper.getMainLooper()).post { nativeSttManager?.stopListening() }
        _sttListening.value = false
        _sttLevel.value = 0f
    }

    /** Abort and discard. */
    fun cancelListening() {
        android.os.Handler(android.os.Looper.getMainLooper()).post { nativeSttManager?.cancel() }
        _sttListening.value = false
        _sttLevel.value = 0f
        // Unlike stopListening, the partial text is cleared because no final result will follow.
        _sttPartial.value = ""
    }

    /** Begin hold-to-see syllable transcription and clear stale display text. */
    fun beginSyllableHold(targetSyllable: String? = null) {
        _sylPartial.value = ""
        _sylListening.value = true
        // A null target means no grammar phrases, so the recognizer listens unconstrained.
        val phrases = targetSyllable
            ?.let { SttSyllables.familyGrammarPhrases(it) }
            ?: emptyList()
        android.os.Handler(android.os.Looper.getMainLooper()).post { syllableRecognizer?.beginHold(phrases) }
    }

    /** Finalise the syllable utterance after the student lets go. */
    fun endSyllableHold() {
        _sylListening.value = false
        android.os.Handler(android.os.Looper.getMainLooper()).post { syllableRecognizer?.endHold() }
    }

    /** Abort syllable transcription and clear the partial text. */
    fun cancelSyllableHold() {
        android.os.Handler(android.os.Looper.getMainLooper()).post { syllableRecognizer?.cancelHold() }
        _sylListening.value = false
        _sylPartial.value = ""
    }

    /** Clear cached lesson data, then call onDone on the main thread. */
    fun clearLessonCache(onDone: () -> Unit = {}) {
        val app = getApplication<android.app.Application>()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                com.example.edulearn.data.AcousticGate.clearAll(app)
                com.example.edulearn.data.CourseGateRepository.clearCache(app)
            }
            // onDone runs even when clearing fails, because runCatching swallows the error.
            launch(Dispatchers.Main) { onDone() }
        }
    }

    /** Delete the account's local state, then call onDone on the main thread. */
    fun deleteAccount(onDone: () -> Unit) {
        val app = getApplication<android.app.Application>()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                com.example.edulearn.data.AcousticGate.clearAll(app)
                com.example.edulearn.data.CourseGateRepository.clearCache(app)
            }
            // onDone runs even when clearing fails, because runCatching swallows the error.
            launch(Dispatchers.Main) { onDone() }
        }
    }

    /** Record graduation from the given track; blank names are ignored. */
    fun graduate(trackName: String) {
        val track = trackName.trim()
        if (track.isEmpty()) return
        val app = getApplication<android.app.Application>()
        // The profile is read now, not inside the coroutine. With no profile, caches are still
        // cleared but no graduation is recorded.
        val profile = _studentProfile.value
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                com.example.edulearn.data.AcousticGate.clearAll(app)
                com.example.edulearn.data.CourseGateRepository.clearCache(app)
                profile?.let {
                    com.example.edulearn.data.LocalProgress.markGraduated(
                        app, it.studentId ?: "", track
                    )
                }
            }
        }
    }

    /** Record a passed proof task with the lesson's trimmed skills and artifact. */
    fun recordProofTaskPass(lesson: com.example.edulearn.data.network.Lesson, artifactTitle: String? = null, artifactContent: String? = null) {
        val profile = _studentProfile.value
        // Skills are trimmed and blanks dropped: [" read ", ""] becomes ["read"]. A blank artifact
        // id becomes null.
        val skills = lesson.skills_taught.orEmpty().map(String::trim).filter(String::isNotEmpty)
        val artifactId = lesson.proof_task?.artifact_id?.trim().orEmpty().takeIf { it.isNotEmpty() }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                com.example.edulearn.data.LocalProgress.recordProofTaskPass(
                    context = application, studentProfile = profile,
                    skillIds = skills, artifactId = artifactId,
                    lessonId = lesson.id, proofArtifactTitle = artifactTitle,
                    proofArtifactContent = artifactContent)
            }
        }
    }

    /** Remember that the student has met a tutor and persist it. */
    fun markTutorMet(tutorId: String?) {
        val id = tutorId?.trim().orEmpty()
        if (id.isEmpty() || _metTutors.value.contains(id)) return
        // The set is updated optimistically so the UI reacts at once. A failed write removes the
        // id again. A repeated or blank id returns early and never writes.
        _metTutors.value = _metTutors.value + id
        val app = getApplication<android.app.Application>()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { com.example.edulearn.data.LocalProgress.markTutorMet(app, id) }
                .onFailure { _metTutors.value = _metTutors.value - id }
        }
    }

    /** Update and persist the reduce-animations preference. */
    fun setReduceAnimations(value: Boolean) {
        // An unchanged value skips the write. A failed write is ignored and the in-memory value
        // stays.
        if (value == _reduceAnimations.value) return
        _reduceAnimations.value = value
        val app = getApplication<android.app.Application>()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { com.example.edulearn.data.UiPrefs.setReduceAnimations(app, value) }
        }
    }

    /** Apply the student's dialect to STT and TTS immediately. */
    fun setStudentDialect(locale: java.util.Locale) {
        setDialect(locale)
    }

    /**
     * Persist the chosen teaching language and re-point speech at it.
     * A null, blank or unknown code clears the teaching language.
     */
    fun setTeachingLanguage(code: String?, onApplied: () -> Unit = {}) {
        val app = getApplication<android.app.Application>()
        // Unknown or blank codes become null, which clears the teaching language rather than
        // keeping the old one.
        val normalised = code?.takeIf { it.isNotBlank() && com.example.edulearn.data.Languages.byCode(it) != null }
        val current = _studentProfile.value
        // With no profile loaded, nothing in memory changes, but the choice is still applied and
        // saved.
        current?.let { _studentProfile.value = it.copy(teachingLanguageCode = normalised) }
        val knownLanguages = current?.languageCodes.orEmpty()
        // The profile's known languages are the fallback when the teaching code is null.
        applyTeachingLocale(normalised, knownLanguages)
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                com.example.edulearn.data.SignupPrefs.setChosen(app, normalised)
                // This runs on the IO thread and only if setChosen did not throw. Any exception
                // from the callback is swallowed too.
                onApplied()
            }
        }
    }

    fun appVersionName(): String = runCatching {
        "1.3.0"
    }.getOrDefault("1.0.0")

    fun clearSttResult() {
        _sttResult.value = ""
        _sttCandidates.value = emptyList()
        _sttPartial.value = ""
        _sttLevel.value = 0f
        // The listening flag is left as it is; only the transcript, level and error are reset.
        _sttError.value = null
    }

    /** Fetch and expose a lesson pack for the supplied order. */
    fun loadLesson(packId: String, lessonOrder: Int) {
        _lessonError.value = null
        _lessonLoading.value = true
        val app = getApplication<android.app.Application>()
        // A blank teaching code is treated like none, so the fetch uses a null language.
        val lang = _studentProfile.value?.teachingLanguageCode?.takeIf { it.isNotBlank() }
        val token = com.example.edulearn.data.network.AuthHolder.token
        viewModelScope.launch(Dispatchers.IO) {
            failGatedFallback(app, packId, lessonOrder, lang)
            // This runs only after failGatedFallback returns, and only if a token was present when
            // loadLesson was called.
            if (token != null) warmPackCache(app, packId, lang)
        }
    }

    /**
     * Open a lesson from the pack repository, honouring the course gate first.
     * Falls back to the lowest-ordered lesson when the requested order is missing.
     */
    internal suspend fun failGatedFallback(application: Application, packId: String, lessonOrder: Int, lang: String?) {
        // The gate is checked before any fetch, so a locked lesson is never downloaded; every exit
        // path here clears the loading flag.
        _courseGate.value?.lockedReason(packId, lessonOrder)?.let { reason ->
            _lessonError.value = reason
            _lessonLoading.value = false
            logEvent("lesson_locked_offline", mapOf("packId" to packId, "lessonOrder" to lessonOrder))
            return
        }
        when (val r = PackRepository.fetchPack(application, packId, lang)) {
            is PackResult.Success -> {
                val pack = r.pack
                val lessons = pack.lessons.orEmpty()
                // If the requested order is missing, the lowest order wins: asking for 5 when the
                // pack holds orders 1, 2 and 3 opens lesson 1. An empty or null lesson list yields
                // null.
                val lesson = lessons.firstOrNull { it.order == lessonOrder }
                    ?: lessons.minByOrNull { it.order }
                if (lesson == null) {
                    _lessonError.value = "This period has no lessons yet. Please try a different one for now."
                    _lessonLoading.value = false
                    return
                }
                _currentPack.value = pack
                _currentLesson.value = lesson
                _lessonLoading.value = false
                logEvent(
                    "lesson_start",
                    mapOf("packId" to packId, "lessonOrder" to lessonOrder, "lessonId" to lesson.id),
                )
            }
            is PackResult.Failure -> {
                _lessonError.value = r.reason
                _lessonLoading.value = false
            }
        }
    }

    /** Fetch the pack in the background so it is cached for later. */
    internal fun warmPackCache(app: Application, packId: String, lang: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { PackRepository.fetchPack(app, packId, lang) }
        }
    }
}
