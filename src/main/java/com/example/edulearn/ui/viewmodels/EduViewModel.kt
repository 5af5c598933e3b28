package com.example.edulearn.ui.viewmodels

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.AccentLocale
import com.example.edulearn.data.AgeBand
import com.example.edulearn.data.AppDatabase
import com.example.edulearn.data.Connectivity
import com.example.edulearn.data.CourseGateState
import com.example.edulearn.data.DeviceIdProvider
import com.example.edulearn.data.EnglishLessonEntity
import com.example.edulearn.data.LanguageOption
import com.example.edulearn.data.Languages
import com.example.edulearn.data.LoadState
import com.example.edulearn.data.MathLessonEntity
import com.example.edulearn.data.PackRepository
import com.example.edulearn.data.PackResult
import com.example.edulearn.data.StudentProfile
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.Translator
import com.example.edulearn.data.dataOrEmpty
import com.example.edulearn.data.network.ApiClient
import com.example.edulearn.data.network.ApiService
import com.example.edulearn.data.network.AssignmentNextData
import com.example.edulearn.data.network.AssignmentResultDto
import com.example.edulearn.data.network.AssignmentSubmitRequest
import com.example.edulearn.data.network.AuthHolder
import com.example.edulearn.data.network.CertificateIssueRequest
import com.example.edulearn.data.network.EventRequest
import com.example.edulearn.data.network.GatedLessonResponse
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.data.network.LibraryItemDto
import com.example.edulearn.data.network.NextLessonDto
import com.example.edulearn.data.network.Pack
import com.example.edulearn.data.network.PackSummary
import com.example.edulearn.data.network.PassportDto
import com.example.edulearn.data.network.ProgrammeProgress
import com.example.edulearn.data.network.ProgrammeSummary
import com.example.edulearn.data.network.ProgressRequest
import com.example.edulearn.data.network.SetCourseRequest
import com.example.edulearn.services.NativeSttManager
import com.example.edulearn.services.SpeechMode
import com.example.edulearn.services.SttSyllables
import com.example.edulearn.services.SyllableRecognizer
import com.example.edulearn.services.TtsManager
import com.google.gson.Gson
import java.time.Year
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException

class EduViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "EduViewModel"

        /** Short prompts used to warm up text-to-speech. */
        private val WARMUP_PHRASES = listOf(
            "Tap NEXT to continue.", "Tap the answer.", "Try again.",
            "Great job!", "Well done!", "Let's go!", "Listen carefully.", "Listen and repeat.",
            "Show me the answer.", "Pick the correct one.", "Almost \u2014 try once more.", "Yes, that's right.",
            "Welcome back!", "Let's begin.", "Are you ready?"
        )
    }

    // ── Native on-device STT bridge ─────────────────────────────────────
    // State of the on-device speech model download.
    sealed class SpeechModelState {
        object Hidden : SpeechModelState()
        object Needed : SpeechModelState()
        data class Downloading(val pct: Int) : SpeechModelState()
        data class Failed(val message: String) : SpeechModelState()
    }
    data class SyllableHeard(val syllable: String?, val raw: String, val seq: Int)

    private val database = AppDatabase.getDatabase(application)
    internal val lessonDao = database.lessonDao()

    // ── Backend API ─────────────────────────────────────────
    /** Backend HTTP client. */
    internal val api: ApiService = ApiClient.apiService

    private var nativeSttManager: NativeSttManager? = null

    /** Hold-to-see syllable worker. */
    // Pronunciation-assessment recognizer.
    internal var syllableRecognizer: SyllableRecognizer? = null

    internal var ttsManager: TtsManager? = null

    internal val _englishLessons = MutableStateFlow<List<EnglishLessonEntity>>(emptyList())
    val englishLessons: StateFlow<List<EnglishLessonEntity>> = _englishLessons.asStateFlow()

    internal val _mathLessons = MutableStateFlow<List<MathLessonEntity>>(emptyList())
    val mathLessons: StateFlow<List<MathLessonEntity>> = _mathLessons.asStateFlow()

    // ── Speech-to-text ────────────────────────────────────────────────────────
    /** Final transcript of the last utterance. */
    private val _sttResult = MutableStateFlow("")
    val sttResult: StateFlow<String> = _sttResult.asStateFlow()
    /** N-best transcript list for the same utterance. */
    private val _sttCandidates = MutableStateFlow<List<String>>(emptyList())
    val sttCandidates: StateFlow<List<String>> = _sttCandidates.asStateFlow()
    /** Live partial transcript while the student holds the mic. */
    private val _sttPartial = MutableStateFlow("")
    val sttPartial: StateFlow<String> = _sttPartial.asStateFlow()
    /** Mic input level for the live meter; reset to 0 when listening stops. */
    private val _sttLevel = MutableStateFlow(0f)
    val sttLevel: StateFlow<Float> = _sttLevel.asStateFlow()
    private val _sttListening = MutableStateFlow(false)
    val sttListening: StateFlow<Boolean> = _sttListening.asStateFlow()
    /** Speech-to-text error message; null when there is none. */
    private val _sttError = MutableStateFlow<String?>(null)
    val sttError: StateFlow<String?> = _sttError.asStateFlow()
    private val _sttAvailable = MutableStateFlow(true)
    val sttAvailable: StateFlow<Boolean> = _sttAvailable.asStateFlow()

    // ── Text-to-speech ────────────────────────────────────────────────────────
    private val _ttsSpeaking = MutableStateFlow(false)
    val ttsSpeaking: StateFlow<Boolean> = _ttsSpeaking.asStateFlow()

    // Recognizer readiness (null until known), speech model state and per-syllable recognition.
    private val _recognizerReady = MutableStateFlow<Boolean?>(null)
    val recognizerReady: StateFlow<Boolean?> = _recognizerReady.asStateFlow()
    internal val _speechModel = MutableStateFlow<SpeechModelState>(SpeechModelState.Hidden)
    val speechModel: StateFlow<SpeechModelState> = _speechModel.asStateFlow()
    /** Live partial syllable transcript while held. */
    private val _sylPartial = MutableStateFlow("")
    val sylPartial: StateFlow<String> = _sylPartial.asStateFlow()
    private val _sylListening = MutableStateFlow(false)
    val sylListening: StateFlow<Boolean> = _sylListening.asStateFlow()

    private val _sylHeard = MutableStateFlow<SyllableHeard?>(null)
    val sylHeard: StateFlow<SyllableHeard?> = _sylHeard.asStateFlow()

    /**
     * This is a plain counter, not a flow, so changing it triggers no recomposition or collection.
     */
    private var sylSeq = 0

    /** Short user-facing status. */
    /**
     * Shown until another message replaces it.
     */
    private val _systemMessage = MutableStateFlow("Initializing system...")
    val systemMessage: StateFlow<String> = _systemMessage.asStateFlow()

    private val _deviceId = MutableStateFlow<String?>(null)
    val deviceId: StateFlow<String?> = _deviceId.asStateFlow()

    // ── Student profile ──────────────────────────────────────────────────────
    // Current student profile and whether an auth token is held.
    internal val _studentProfile = MutableStateFlow<StudentProfile?>(null)
    val studentProfile: StateFlow<StudentProfile?> = _studentProfile.asStateFlow()

    /** True once the stored profile and settings have been read at startup. */
    private val _enrolmentChecked = MutableStateFlow(false)
    val enrolmentChecked: StateFlow<Boolean> = _enrolmentChecked.asStateFlow()

    /** Mirrors whether a non-blank auth token is persisted. */
    internal val _hasAuthToken = MutableStateFlow(false)
    val hasAuthToken: StateFlow<Boolean> = _hasAuthToken.asStateFlow()

    // Library catalogue.
    private val _library = MutableStateFlow<LoadState<List<LibraryItemDto>>>(LoadState.Loading)
    val library: StateFlow<LoadState<List<LibraryItemDto>>> = _library.asStateFlow()
    /**
     * Stays null until some item's state is set.
     * Null means no item is requested or it was cleared. This is kept distinct from Loading,
     * Loaded and Failed.
     */
    private val _libraryItem = MutableStateFlow<LoadState<LibraryItemDto>?>(null)
    val libraryItem: StateFlow<LoadState<LibraryItemDto>?> = _libraryItem.asStateFlow()

    // ── Assignment grading ───────────────────────────────────────────────────
    // Student assignments — next assignment, the student's submissions, and the last result.
    private val _nextAssignment = MutableStateFlow<LoadState<AssignmentNextData>>(LoadState.Loading)
    val nextAssignment: StateFlow<LoadState<AssignmentNextData>> = _nextAssignment.asStateFlow()
    // The student's own submissions.
    private val _mySubmissions = MutableStateFlow<List<AssignmentResultDto>>(emptyList())
    val mySubmissions: StateFlow<List<AssignmentResultDto>> = _mySubmissions.asStateFlow()
    // Result of the latest submission; reset to null when the next assignment loads.
    // Practice assignment result — populated after a successful submit.
    private val _assignmentResult = MutableStateFlow<AssignmentResultDto?>(null)
    val assignmentResult: StateFlow<AssignmentResultDto?> = _assignmentResult.asStateFlow()
    // True while an assignment submit is in flight; guards against double submits.
    private val _assignmentSubmitting = MutableStateFlow(false)
    val assignmentSubmitting: StateFlow<Boolean> = _assignmentSubmitting.asStateFlow()

    /** True while a login request is in flight. */
    private val _authBusy = MutableStateFlow(false)
    val authBusy: StateFlow<Boolean> = _authBusy.asStateFlow()

    private val _country = MutableStateFlow<String?>(null)
    val country: StateFlow<String?> = _country.asStateFlow()

    // Course gate.
    /** The enrolled course, as last reported by the server. */
    /** Course gate state used to lock lessons when the pack is opened from the repository. */
    internal val _courseGate = MutableStateFlow<CourseGateState?>(null)
    val courseGate: StateFlow<CourseGateState?> = _courseGate.asStateFlow()

    // ── Course playback ────────────────────────────────────────
    // ── Lesson ──────────────────────────────────────────────────────────
    /**
     * The current pack and lesson are only replaced when a lesson is found.
     */
    internal val _currentPack = MutableStateFlow<Pack?>(null)
    val currentPack: StateFlow<Pack?> = _currentPack.asStateFlow()

    /** Non-null while a lesson is on screen. */
    internal val _currentLesson = MutableStateFlow<Lesson?>(null)
    val currentLesson: StateFlow<Lesson?> = _currentLesson.asStateFlow()

    /** True while a lesson is loading. */
    internal val _lessonLoading = MutableStateFlow(false)
    val lessonLoading: StateFlow<Boolean> = _lessonLoading.asStateFlow()

    /** Error message for the current lesson, if any. */
    internal val _lessonError = MutableStateFlow<String?>(null)
    val lessonError: StateFlow<String?> = _lessonError.asStateFlow()

    /** The next lesson to resume; null when none is loaded. */
    /** The next lesson the server points at after the lesson just completed. Null while resolving or if
     *  the lookup failed. */
    // Next-lesson suggestion; reset by clearCurrentLesson.
    private val _nextLesson = MutableStateFlow<NextLessonDto?>(null)
    val nextLesson: StateFlow<NextLessonDto?> = _nextLesson.asStateFlow()

    // Sync
    /** Pack manifest state. */
    /**
     * Starts as Loading, so the manifest screen shows progress until loadManifest sets a result.
     */
    private val _packManifest =
        MutableStateFlow<LoadState<List<PackSummary>>>(LoadState.Loading)
    val packManifest: StateFlow<LoadState<List<PackSummary>>> =
        _packManifest.asStateFlow()

    /** Programme catalogue. */
    private val _programmes =
        MutableStateFlow<LoadState<List<ProgrammeSummary>>>(LoadState.Loading)
    val programmes: StateFlow<LoadState<List<ProgrammeSummary>>> =
        _programmes.asStateFlow()

    // program_id → ProgrammeProgress (loaded lazily per-programme)
    /**
     * StateFlow only emits when the new value is not equal to the current one, so updating this
     * map in place would not reach observers. Assign a new map on every change. The same applies
     * to the lists and sets held in the other flows.
     */
    private val _programmeProgress =
        MutableStateFlow<Map<String, ProgrammeProgress>>(emptyMap())
    val programmeProgress: StateFlow<Map<String, ProgrammeProgress>> =
        _programmeProgress.asStateFlow()

    // ── Passport ──────────────────────────────────────────────────────
    /** Student passport; null until loaded. */
    private val _passport = MutableStateFlow<PassportDto?>(null)
    val passport: StateFlow<PassportDto?> = _passport.asStateFlow()
    private val _passportLoading = MutableStateFlow(false)
    val passportLoading: StateFlow<Boolean> = _passportLoading.asStateFlow()

    // ── Summary ──────────────────────────────────────────────────────
    // Student summary.
    internal val _studentSummary = MutableStateFlow<com.example.edulearn.data.network.StudentSummary?>(null)
    val studentSummary: StateFlow<com.example.edulearn.data.network.StudentSummary?> = _studentSummary.asStateFlow()

    // Certificate
    // Certificates — the current certificate and a newly issued diploma.
    internal val _certificate = MutableStateFlow<com.example.edulearn.data.network.CertificateDto?>(null)
    val certificate: StateFlow<com.example.edulearn.data.network.CertificateDto?> = _certificate.asStateFlow()
    private val _newDiploma = MutableStateFlow<com.example.edulearn.data.network.CertificateDto?>(null)
    val newDiploma: StateFlow<com.example.edulearn.data.network.CertificateDto?> = _newDiploma.asStateFlow()

    // Tutors the learner has met, restored from the local store on load.
    /**
     * Replace this set with a new one on every update instead of mutating it, so that the
     * StateFlow sees a different value and emits.
     */
    internal val _metTutors = MutableStateFlow<Set<String>>(emptySet())
    val metTutors: StateFlow<Set<String>> = _metTutors.asStateFlow()

    // ── Assembly ────────────────────────────────────────────────────
    // Assembly message (null = none) and the day it was last dismissed (-1 until restored).
    private val _assembly = MutableStateFlow<com.example.edulearn.data.network.AssemblyDto?>(null)
    val assembly: StateFlow<com.example.edulearn.data.network.AssemblyDto?> = _assembly.asStateFlow()
    // Day (epoch) on which the user last dismissed the assembly card.
    private val _assemblyDismissedDay = MutableStateFlow(-1L)
    val assemblyDismissedDay: StateFlow<Long> = _assemblyDismissedDay.asStateFlow()

    // The learner's "reduce animations" preference.
    /** Reduce-animations preference. */
    private val _reduceAnimations = MutableStateFlow(false)
    val reduceAnimations: StateFlow<Boolean> = _reduceAnimations.asStateFlow()

    // Locale whose text-to-speech voice is missing; null when none.
    /** Locale whose TTS voice is missing; drives a dismissible banner. */
    private val _missingTtsLocale = MutableStateFlow<Locale?>(null)
    val missingTtsLocale: StateFlow<Locale?> = _missingTtsLocale.asStateFlow()

    /** Locale used for speech recognition and TTS. */
    /**
     * This is held as a plain field, so a change of locale is not pushed to observers the way the
     * flows below are.
     * Starts as the device default. It is only changed elsewhere, for example through
     * applyTeachingLocale.
     */
    internal var currentLocale: Locale = Locale.getDefault()

    /**
     * This is a plain mutable set, not a flow, so additions here never notify observers.
     */
    // Programme diplomas already issued this session (avoid double-issuing).
    private val issuedProgrammeIds = mutableSetOf<String>()

    init {
        // Reads from the local store run on the IO dispatcher inside viewModelScope, so they stop
        // when the view model is cleared. Setting MutableStateFlow values from this thread is
        // allowed.
        viewModelScope.launch(Dispatchers.IO) {
            _deviceId.value = DeviceIdProvider.getOrCreate(application)
            val profile = StudentProfileStore.get(application)
            _studentProfile.value = profile
            val token = StudentProfileStore.authToken(application)
            // The token is passed to AuthHolder before refreshCourseGate and loadSummary are
            // called later in this block.
            AuthHolder.token = token
            // A missing token and a blank token both count as signed out.
            _hasAuthToken.value = !token.isNullOrBlank()
            // Restore the cached gate.
            _courseGate.value = StudentProfileStore.courseGate(application)
            _country.value = StudentProfileStore.country(application)
            refreshCourseGate()
            // Restore the tutors met.
            _metTutors.value = StudentProfileStore.metTutors(application)
            // Restore the day the assembly was last dismissed.
            _assemblyDismissedDay.value = StudentProfileStore.observeAssemblyDismissedDay(application).first()
            // Restore the reduce-animations preference.
            _reduceAnimations.value = StudentProfileStore.observeReduceAnimations(application).first()
            // Set only after every restore above has finished, so an observer that sees true also
            // sees the restored profile, token flag, gate, country, tutors, dismissed day and
            // animation preference. The locale change and loadSummary below run after this flag
            // flips.
            _enrolmentChecked.value = true
            // Without a stored profile no teaching locale is applied, so currentLocale stays at
            // the device default.
            if (profile != null) {
                applyTeachingLocale(profile.teachingLanguageCode, profile.languageCodes)
            }
            // Runs last, after the token and the locale have been set above.
            loadSummary()
        }
        // These loads start right after the block above is launched and do not wait for it. They
        // may begin before the token, profile or gate have been restored.
        loadLessons()
        loadManifest()
        loadProgrammes()
        loadAssembly()
        initServices(application)
    }

    /** Starts the speech model download; no-op while a download is in progress. */
    fun downloadSpeechModel() {
        if (_speechModel.value is SpeechModelState.Downloading) return
        val app = getApplication<Application>()
        // Downloading is set before the launch, so a second tap arriving before the coroutine
        // starts already hits the guard above and returns.
        _speechModel.value = SpeechModelState.Downloading(0)
        viewModelScope.launch(Dispatchers.IO) {
            downloadSpeechModelFlow(app, this@EduViewModel)
        }
    }

    /**
     * Stores the country code ("XX" clears the in-memory selection), then re-applies the
     * accent and runs [onApplied] on the main thread, and logs the change.
     */
    fun setCountry(code: String?, onApplied: () -> Unit = {}) {
        val app = getApplication<Application>()
        // The in-memory value is set at once on the caller's thread, before the store write in the
        // coroutine finishes.
        _country.value = if (code == "XX") null else code
        viewModelScope.launch(Dispatchers.IO) {
            // A failed store write is swallowed; onApplied still runs and the event is still
            // logged. The store receives the raw code, including "XX" or null.
            runCatching {
                StudentProfileStore.setCountry(app, code)
            }
            val prof = _studentProfile.value
            withContext(Dispatchers.Main) {
                applyCountryLocale(this@EduViewModel, prof, onApplied)
            }
            // Logging runs after onApplied and its failure is swallowed, so it can never delay or
            // cancel the callback.
            runCatching {
                // A null code is logged as an empty string.
                logEvent("country_set", mapOf("country" to (code ?: "")))
            }
        }
    }

    fun dismissNewDiploma() {
        _newDiploma.value = null
    }

    /**
     * Picks the teaching language, else the first known fallback code, else the
     * first listed language, and applies its locale for the current country.
     */
    internal fun applyTeachingLocale(teachingLanguageCode: String?, fallbackCodes: List<String> = emptyList()) {
        // Resolution order: the teaching code, then the first fallback code that resolves, then
        // the first listed language. Languages.all.first() throws if that list is empty.
        val option: LanguageOption = Languages.byCode(teachingLanguageCode)
            ?: fallbackCodes.firstNotNullOfOrNull { Languages.byCode(it) }
            ?: Languages.all.first()
        // The locale uses the country held at call time. Changing the country afterwards does not
        // reapply it here.
        setDialect(AccentLocale.teachingLocaleFor(option.teachingLocale(), _country.value))
    }

    /**
     * Fetches the programme catalogue, then the progress of every listed
     * programme. A failure is marked offline when the device has no connection.
     */
    fun loadProgrammes() {
        // Loading is set before the coroutine starts, so observers see it immediately. Overlapping
        // calls each write their own result, and the last write wins.
        _programmes.value = LoadState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val resp = api.getProgrammeManifest()
                // Any status other than exactly "success" is a failure. This path never sets the
                // offline flag, even with no connection.
                if (resp.status == "success") {
                    _programmes.value = LoadState.Loaded(resp.data)
                    // This call sits inside runCatching, so an exception from the progress refresh
                    // is caught below and replaces the Loaded catalogue with Failed.
                    refreshProgrammeProgress(resp.data.map { it.programme_id })
                } else {
                    _programmes.value = LoadState.Failed("server returned status=${resp.status}")
                }
            }.onFailure { t ->
                android.util.Log.w(TAG, "programmes fetch failed: ${t.message}")
                // Connectivity is checked only after the call fails, so the offline flag shows the
                // state at that moment, not at request time.
                val online = Connectivity.isOnline(getApplication<Application>())
                // The second argument is true when the device is offline, which lets the UI tell a
                // dropped connection from a server error.
                _programmes.value = LoadState.Failed(t.message ?: "fetch failed", !online)
            }
        }
    }

    /**
     * Merge newly fetched progress for the given programmes into
     * `_programmeProgress`. Defaults to every programme currently
     * loaded. Failures are logged but don't clear previously-loaded
     * data — the screen keeps showing stale numbers rather than
     * blanking out.
     *
     * Runs on `Dispatchers.IO`; the per-programme fetches are
     * sequential.
     */
    fun refreshProgrammeProgress(
        programmeIds: List<String> = _programmes.value.dataOrEmpty().map { it.programme_id },
    ) {
        // With no device id yet, nothing is fetched and the existing progress stays as it is.
        val device = _deviceId.value ?: return
        if (programmeIds.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            // Works on a copy of the map, so ids that fail or return no data keep their earlier
            // entries.
            val current = _programmeProgress.value.toMutableMap()
            for (pid in programmeIds) {
                // Each programme has its own try, so one failed fetch doesn't stop the rest of the
                // list.
                try {
                    val r = api.getProgrammeProgress(pid, device)
                    if (r.status == "success" && r.data != null) {
                        current[pid] = r.data
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "programme-progress fetch failed (${pid}): ${e.message}")
                }
            }
            // Published once after the loop, so observers see one update rather than one per
            // programme.
            _programmeProgress.value = current
        }
    }

    /**
     * Fetch the student passport on Dispatchers.IO, flagging
     * `_passportLoading` while the request runs.
     */
    fun loadPassport() {
        val student = _studentProfile.value?.studentId ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // Set inside the coroutine, so the flag only turns on once the IO work has started.
            _passportLoading.value = true
            try {
                val r = api.getPassport(student)
                if (r.status == "success") _passport.value = r.data
            } catch (e: Exception) {
                Log.w(TAG, "passport fetch failed: ${e.message}")
            } finally {
                // Reset in finally, so the flag clears even when the fetch throws or the coroutine
                // is cancelled.
                _passportLoading.value = false
            }
        }
    }

    /**
     * Fetch today's assembly prompt. A response without data keeps
     * the current value.
     */
    fun loadAssembly() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val r = api.getAssemblyToday()
                if (r.status == "success" && r.data != null) _assembly.value = r.data
            } catch (e: Throwable) {
                Log.w(TAG, "assembly fetch failed: ${e.message}")
            }
        }
    }

    /**
     * Dismiss the assembly card for the rest of today.
     */
    fun dismissAssembly() {
        // Epoch day of the local date in the default time zone, so the dismissal runs out at local
        // midnight.
        val day = java.time.LocalDate.now().toEpochDay()
        // Updated in memory first, so the card hides at once without waiting for the write.
        _assemblyDismissedDay.value = day
        // Persist the dismissal day in the background.
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) { dismissAssemblyFlow(app, day, this@EduViewModel) }
    }

    fun loadSummary() {
        viewModelScope.launch(Dispatchers.IO) {
            // The device id is read when the coroutine runs, not when loadSummary is called.
            val id = _deviceId.value ?: return@launch
            try {
                val response = api.getStudentSummary(id)
                if (response.status == "success") {
                    _studentSummary.value = response.data
                }
            } catch (e: Exception) {
                Log.w(TAG, "summary fetch failed: ${e.message}")
            }
        }
    }

    /**
     * Fetches the pack manifest on the IO dispatcher and caches it; on a non-success
     * status or an error, falls back to the cached manifest.
     */
    fun loadManifest() {
        _packManifest.value = LoadState.Loading
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = api.getPackManifest()
                // A response that arrives but lacks "success" status is handled like a failed
                // fetch.
                if (response.status != "success") {
                    fallbackManifest(app, "server returned status=" + response.status)
                    // Returning here also skips caching, so a bad response never overwrites the
                    // cached manifest.
                    return@launch
                }
                _packManifest.value = LoadState.Loaded(response.data)
                // Caching is best-effort; a failure here doesn't affect the loaded state.
                runCatching { StudentProfileStore.cacheManifest(app, response.data) }
            } catch (e: Exception) {
                Log.w(TAG, "manifest fetch failed: " + e.message)
                fallbackManifest(app, e.message ?: "fetch failed")
            }
        }
    }

    /** Shows the cached manifest if there is one, otherwise a failure with [reason]. */
    private suspend fun fallbackManifest(application: Application, reason: String) {
        // A failing cache read is treated the same as an empty cache.
        val cached = runCatching { StudentProfileStore.cachedManifest(application) }
            .getOrDefault(emptyList())
        // An empty cached list counts as no cache, so a previously cached empty manifest still
        // ends in Failed.
        if (cached.isNotEmpty()) {
            _packManifest.value = LoadState.Loaded(cached)
        } else {
            val online = Connectivity.isOnline(application)
            // The second argument is true only when the device reports no connectivity.
            _packManifest.value = LoadState.Failed(reason, !online)
        }
    }

    /**
     * Selects the programme, then resolves its first content track and hands it back
     * via [onResolved].
     */
    fun openFirstTrackOf(programmeId: String, onResolved: (String?, Int) -> Unit) {
        // The course is set synchronously, before the track lookup starts.
        setCourse(programmeId)
        viewModelScope.launch { openFirstTrack(programmeId, onResolved) }
    }

    /**
     * Enrols a student: creates the local profile, completes enrolment with the
     * device id, and applies the teaching language.
     */
    suspend fun enrolStudent(
        firstName: String,
        ageBand: AgeBand,
        languageCodes: List<String>,
        parentPin: String?,
        teachingLanguageCode: String?,
        password: String,
        email: String? = null,
        legalName: String? = null,
    ): StudentProfile {
        val app = getApplication<Application>()
        val profile = StudentProfileStore.enrol(
            app,
            firstName,
            ageBand,
            languageCodes,
            parentPin,
            teachingLanguageCode,
            email = email,
            legalName = legalName,
        )
        // A device id already held is reused; otherwise one is fetched or created.
        val deviceId = _deviceId.value ?: DeviceIdProvider.getOrCreate(app)
        // If this throws, the local profile already exists but the state flows below stay
        // unchanged and the exception reaches the caller.
        withContext(Dispatchers.IO) { enrolStudentAuth(profile, deviceId, password, app) }

        _studentProfile.value = profile
        _hasAuthToken.value = true
        applyTeachingLocale(profile.teachingLanguageCode, profile.languageCodes)
        // The event carries counts and flags only, never the name, email or PIN.
        logEvent(
            "student_enrolled",
            mapOf(
                "ageBand" to ageBand.code,
                "languageCount" to languageCodes.size,
                "teachingLanguage" to (teachingLanguageCode ?: "en"),
                "hasParentPin" to (parentPin != null),
            ),
        )

        // Remaining enrolment work runs in the background.
        viewModelScope.launch(Dispatchers.IO) {
            // The caller gets the profile without waiting for this, and clearing the ViewModel
            // cancels it.
            enrolStudentCreate(profile, deviceId)
        }
        return profile
    }

    /**
     * Signs the student in, stores the session token and identity, and refreshes
     * the dependent state. Throws with the server's message when the login fails.
     */
    suspend fun login(studentId: String, password: String): StudentProfile {
        val app = getApplication<Application>()
        _authBusy.value = true
        try {
            val resp = try {
                withContext(Dispatchers.IO) {
                    fetchAuthResponse(studentId, password)
                }
            } catch (e: HttpException) {
                // A refused login arrives as an HTTP error whose body carries the server's message.
                throw IllegalStateException(httpErrorMessage(e) ?: "Wrong Student ID or password.")
            }
            val token = resp.data?.token
            val p = resp.data?.profile
            // A "success" status alone is not enough: a missing token or profile is also treated
            // as a failed login and stops before any session state is written.
            if (resp.status != "success" || token == null || p == null) {
                throw IllegalStateException(resp.message ?: "Wrong Student ID or password.")
            }
            // The in-memory token is set before the summary and course-gate refreshes below run.
            AuthHolder.token = token
            StudentProfileStore.setSession(app, token)
            // An age band code that AgeBand does not recognise falls back to ADULT instead of
            // failing the login.
            val band = AgeBand.fromCode(p.ageBand) ?: AgeBand.ADULT
            val profile = StudentProfileStore.setIdentity(
                app,
                p.studentId,
                p.firstName,
                band,
                p.languageCodes,
                p.email,
                p.fullName,
            )
            _studentProfile.value = profile
            _hasAuthToken.value = true
            applyTeachingLocale(profile.teachingLanguageCode, profile.languageCodes)
            loadSummary()
            refreshCourseGate()
            return profile
        } finally {
            // Runs on success and on every thrown failure, so a rejected login never leaves the
            // busy flag stuck on.
            _authBusy.value = false
        }
    }

    private fun loadLessons() {
        viewModelScope.launch(Dispatchers.IO) {
            // Each Room flow keeps emitting and never completes, so each collector needs its own
            // child coroutine; collecting inline would block the sync call below.
            launch {
                lessonDao.getAllEnglishLessons().collect { _englishLessons.value = it }
            }
            launch {
                lessonDao.getAllMathLessons().collect { _mathLessons.value = it }
            }
            // Runs alongside the collectors; rows inserted here reach the lesson state through
            // those open flows.
            syncCurriculumFromServer()
        }
    }

    /** Pulls the curriculum into Room; on failure falls back to local data, seeding it if empty. */
    private suspend fun syncCurriculumFromServer() {
        try {
            _systemMessage.value = "Checking for new lessons..."
            val response = api.getCurriculum()
            if (response.status == "success") {
                lessonDao.insertEnglishLessons(response.data.english_lessons)
                lessonDao.insertMathLessons(response.data.math_lessons)
                _systemMessage.value = "Curriculum up to date!"
            }
        } catch (e: Exception) {
            Log.e(TAG, "Curriculum sync failed; using offline data", e)
            _systemMessage.value = "Offline mode active."
            // first() reads one snapshot, so seeding happens only when no English lessons exist
            // and existing offline data is never duplicated.
            val currentEnglish = lessonDao.getAllEnglishLessons().first()
            if (currentEnglish.isEmpty()) {
                prepopulateFallbackDatabase()
            }
        }
    }

    private suspend fun prepopulateFallbackDatabase() {
        val seedEnglish = listOf(
            EnglishLessonEntity(word = "Apple", signEmoji = "\uD83C\uDF4E", meaning = "A sweet red or green fruit"),
        )
        val seedMath = listOf(
            MathLessonEntity(question = "1 + 1", answer = "2", visualHelper = "\$\$ 1 + 1 \$\$"),
        )
        lessonDao.insertEnglishLessons(seedEnglish)
        lessonDao.insertMathLessons(seedMath)
    }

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
                Log.w(TAG, "logEvent failed (will not retry): ${e.message}")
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
                Log.w(TAG, "reportProgress failed (will not retry): ${e.message}")
            }
        }
    }

    // ── Engines / Managers ─────────────────────────────────

    private fun initServices(context: Application) {
        // ── TtsManager ──
        ttsManager = TtsManager(context).apply {
            onMessage = { msg -> _systemMessage.value = msg }
            onSpeakingChanged = { speaking -> _ttsSpeaking.value = speaking }
            // Surface the locale that lacks TTS data so the UI can show a banner.
            onMissingLanguageData = { locale ->
                _missingTtsLocale.value = locale
                Log.w(TAG, "TTS missing data for ${locale.toLanguageTag()} — banner shown")
            }
            // Once that locale is ready, clear the banner.
            onLanguageReady = { locale ->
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
                onStateChanged = { msg -> _systemMessage.value = msg }
                onResult = { text ->
                    _sttResult.value = text
                    _sttPartial.value = ""      // final settles; clear the partial preview
                    _sttLevel.value = 0f        // mic-level meter off
                    _sttListening.value = false // final result also ends the listening session
                    _sttError.value = null      // clear stale error
                }
                // The full candidate list alongside the top result.
                onResults = { list -> _sttCandidates.value = list }
                // Forward partial results to the UI.
                onPartialResult = { text -> _sttPartial.value = text }
                // Expose engine errors to the UI.
                onSttError = { _, friendly ->
                    _sttListening.value = false
                    // An error ends the session, so the mic meter is zeroed along with the
                    // listening flag.
                    _sttLevel.value = 0f
                    _sttError.value = friendly
                }
                // Listening-state signals from the recognizer.
                onListeningStarted = {
                    _sttListening.value = true
                    _sttPartial.value = ""      // fresh session — clear old preview
                    _sttError.value = null      // new session — clear old error
                }
                onListeningEnded = {
                    _sttListening.value = false
                    _sttLevel.value = 0f        // mic-level meter off
                }
                // Mic-level meter from the recognizer's RMS level.
                onRmsLevel = { rms -> _sttLevel.value = rms }
                // Listeners are attached before initialize() so no early callback is missed.
                initialize()

                // Availability is read only after initialize() has run.
                _sttAvailable.value = isAvailable
            }
            // ── SyllableRecognizer ──
            syllableRecognizer = SyllableRecognizer(context).apply {
                onStateReady = { ready ->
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
                onPartial = { text -> _sylPartial.value = text }
                onSyllable = { best, rawWords ->
                    _sylListening.value = false
                    _sylPartial.value = ""
                    // Each result gets a new sylSeq number, so a repeat of the same syllable still
                    // arrives as a distinct value.
                    _sylHeard.value = SyllableHeard(best, rawWords, ++sylSeq)
                }
                onError = {
                    _sylListening.value = false
                    _sylPartial.value = ""
                    // An error also produces a result, with no best match and empty raw words, so a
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
        viewModelScope.launch { speakText(lang, text) }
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
            speakAsTutor(mode, lang, text, persona, queue)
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
            // onDone runs even when clearing fails, because the flow swallows the error.
            clearLessonCacheFlow(app, onDone)
        }
    }

    /**
     * Delete the account on the server, then its local profile, token and caches, and call
     * onDone on the main thread.
     */
    fun deleteAccount(onDone: () -> Unit) {
        val app = getApplication<android.app.Application>()
        val sid = _studentProfile.value?.studentId
        viewModelScope.launch(Dispatchers.IO) {
            // onDone runs even when a step fails, because each step is best-effort.
            deleteAccountFlow(this@EduViewModel, sid, app, onDone)
        }
    }

    /** Record graduation from the given track; blank names are ignored. */
    fun graduate(trackName: String) {
        val track = trackName.trim()
        if (track.isEmpty()) return
        val app = getApplication<android.app.Application>()
        // The profile is read now, not inside the coroutine. With no profile, the track is still
        // recorded locally but no certificate is issued.
        val profile = _studentProfile.value
        viewModelScope.launch(Dispatchers.IO) {
            graduate(profile, app, track)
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
            recordProofTaskPass(profile, skills, artifactId, artifactContent, this@EduViewModel, lesson, artifactTitle)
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
            runCatching { saveTutorMet(app, id) }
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
            applyReduceAnimations(app, value)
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
            // Saves, clears the cached packs and logs, then runs onApplied on the main thread.
            applyTeachingLanguage(app, normalised, this@EduViewModel, onApplied)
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
            // Signed in, the server-gated load runs first and falls back to the pack repository
            // itself; signed out, the pack repository serves the lesson directly.
            if (token.isNullOrBlank()) failGatedFallback(app, packId, lessonOrder, lang)
            else loadLessonGated(app, token, packId, lessonOrder, lang)
            // This runs only after the load returns, and only if a token was present when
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

    /** Server-supplied message from an HTTP error body, or null when there is none or it can't be parsed. */
    internal fun httpErrorMessage(e: HttpException): String? = runCatching {
        // The `return null` exits httpErrorMessage itself, so a missing or blank error body yields
        // null without parsing, and any parse failure is also turned into null by runCatching.
        val body = e.response()?.errorBody()?.string()?.takeIf { !it.isBlank() } ?: return null
        Gson().fromJson(body, GatedLessonResponse::class.java)?.message
    }.getOrNull()

    /* ----------------------------- course gate ----------------------------- */

    /** Reconcile the course gate with the server and cache it locally. */
    fun refreshCourseGate() {
        // Without a token no request is made and the last known gate stays in place.
        if (AuthHolder.token.isNullOrBlank()) return
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val r = api.getCourseState()
                val d = r.data
                // Only a successful response that names a course replaces the gate, so a reply
                // with no course keeps the previous in-memory and stored state.
                if (r.status == "success" && d?.course != null) {
                    val s = CourseGateState(d.course, d.tracks, d.currentIdx, d.done, d.mode, d.requiredCount)
                    _courseGate.value = s
                    StudentProfileStore.setCourseGate(app, s)
                }
            } catch (e: Throwable) {
                // A failed refresh leaves both the flow and the local cache as they were.
                Log.w(TAG, "course-state refresh failed (offline?): ${e.message}")
            }
        }
    }

    /** A student taps a course → enrol them, then refresh the course gate. */
    fun setCourse(programmeId: String) {
        // Trimming first means a whitespace-only id is rejected here instead of being sent to the
        // server.
        val pid = programmeId.trim()
        if (pid.isEmpty() || AuthHolder.token.isNullOrBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val r = api.setCourse(SetCourseRequest(pid))
                if (r.status == "success") {
                    logEvent("course_enrolled", mapOf("course" to pid))
                    // The gate is refreshed only after the server accepts the enrolment, so it
                    // picks up the new course.
                    refreshCourseGate()
                } else {
                    Log.w(TAG, "setCourse rejected: ${r.message}") // log the server's reason
                }
            } catch (e: Throwable) {
                Log.w(TAG, "setCourse failed (offline?): ${e.message}")
            }
        }
    }

    /** A lesson finished — record the completion event, refresh the summary, diplomas, programme progress
     *  and course gate, AND resolve the NEXT lesson from the server. */
    fun completeLesson(packId: String, lessonId: String, lessonOrder: Int, correct: Int, total: Int) {
        logEvent("lesson_complete", mapOf(
            "packId" to packId, "lessonId" to lessonId, "lessonOrder" to lessonOrder,
            "correct" to correct, "total" to total
        ))
        loadSummary() // XP/level/streak may have ticked up
        maybeIssueProgrammeDiplomas()
        refreshProgrammeProgress()
        refreshCourseGate() // the enrolled course's progress may have advanced
        // This is cleared before the request starts, so observers see null until the new target
        // arrives.
        _nextLesson.value = null // drop any stale target while we resolve the new one
        // Resolve what's next from the server. Best-effort: on any failure leave it null.
        viewModelScope.launch(Dispatchers.IO) {
            // A non-success status, a missing payload or any thrown error all resolve to null.
            val next = try {
                val r = api.getCurriculumNext(packId, lessonOrder)
                if (r.status == "success") r.data?.next else null
            } catch (e: Throwable) {
                null
            }
            _nextLesson.value = next
        }
    }

    // ── Programme diploma ──────────────────────────────────────────────────────
    //
    // Issues a programme diploma once every track of a `ready` programme, and its
    // capstone if it has one, is complete. A programme diploma is also surfaced
    // as `newDiploma`.
    //
    // Fire-and-forget: failures are logged and swallowed. Each programme is
    // claimed in `issuedProgrammeIds` before issuing, so it is issued at most
    // once per session.
    fun maybeIssueProgrammeDiplomas() {
        val readyProgrammes = _programmes.value.dataOrEmpty()
            .filter { it.ready && it.programme_id !in issuedProgrammeIds }
        if (readyProgrammes.isEmpty()) return
        // No device or profile means no pass is started and nothing is claimed.
        val deviceId = _deviceId.value ?: return
        val profile = _studentProfile.value ?: return

        viewModelScope.launch(Dispatchers.IO) {
            // If the summary fails, the whole pass ends before anything is claimed, so every
            // programme stays eligible for a later call.
            val summary = runCatching { api.getStudentSummary(deviceId) }.getOrNull()
                ?.takeIf { it.status == "success" }?.data ?: return@launch
            // We need per-track lesson counts to judge completion; fetch the
            // manifest here if it hasn't been loaded yet.
            val manifest = _packManifest.value.dataOrEmpty().ifEmpty {
                runCatching { api.getPackManifest() }.getOrNull()
                    ?.takeIf { it.status == "success" }?.data ?: emptyList()
            }
            // Without a manifest every total is 0, so no track could be judged done.
            if (manifest.isEmpty()) return@launch

            fun totalFor(packId: String): Int =
                manifest.firstOrNull { it.pack_id == packId }?.lesson_count ?: 0
            fun completedFor(packId: String): Int =
                summary.activeTracks.find { it.packId == packId }?.lessonsCompleted ?: 0
            fun trackDone(packId: String): Boolean {
                val total = totalFor(packId); val done = completedFor(packId)
                // A track that is missing from the manifest or has zero lessons never counts as
                // done. A programme that lists such a track can never be issued. For example,
                // lesson_count 12 with 12 completed is done, but 11 completed is not.
                return total > 0 && done >= total
            }

            for (prog in readyProgrammes) {
                // The full programme carries tracks, capstone and the diploma
                // definition; the programme list only gives summaries.
                val full = runCatching { api.getProgramme(prog.programme_id) }.getOrNull()
                    ?.takeIf { it.status == "success" }?.data ?: continue
                val tracks = full.track_ids
                // An empty track list would make `all` true with nothing checked, so such
                // programmes are skipped.
                if (tracks.isEmpty()) continue
                val allTracksDone = tracks.all { trackDone(it) }
                val capstone = full.capstone_track_id
                // A programme without a capstone needs only its tracks.
                val capstoneDone = capstone == null || trackDone(capstone)
                if (!allTracksDone || !capstoneDone) continue

                // The claim is kept even when the issue call throws or returns a non-success
                // status, so a failed programme is not retried until the set is rebuilt.
                issuedProgrammeIds.add(prog.programme_id)   // claim before the issue call
                try {
                    val diplomaDto = full.diploma
                    // The title falls back through diploma, full programme and summary, and
                    // finally to the bare id.
                    val title = diplomaDto?.title ?: full.title ?: prog.title ?: prog.programme_id
                    val issued = api.issueCertificate(
                        CertificateIssueRequest(
                            studentId              = profile.studentId,
                            firstName              = profile.firstName,
                            trackName              = title,
                            ageBand                = profile.ageBand.code,
                            classYear              = Year.now().value,
                            mastery                = summary.accuracy,
                            certificateType        = "programme",
                            programmeId            = prog.programme_id
                        )
                    ).takeIf { it.status == "success" }?.data ?: continue

                    _certificate.value = issued
                    // `_certificate` always takes the latest issue, but `newDiploma` is set only
                    // when the server reports the type as "programme".
                    if (issued.certificateType == "programme") _newDiploma.value = issued
                    logEvent("diploma_issued", mapOf("programmeId" to prog.programme_id, "code" to issued.code))
                    // Refresh the passport.
                    loadPassport()
                } catch (t: Throwable) {
                    // Offline or server error: log and move on; the programme stays claimed.
                    Log.w(TAG, "diploma issue failed (offline / server pre-deploy?): ${t.message}")
                }
            }
        }
    }

    fun loadLibrary() {
        // Set before launching so observers see Loading immediately, not after the IO dispatch.
        _library.value = LoadState.Loading
        // The band is read before the launch, so the request uses the profile as it stood at call
        // time. With no profile loaded, a null band is passed.
        val band = _studentProfile.value?.ageBand?.code
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val r = api.getLibrary(band)
                if (r.status == "success") {
                    // A success with no data still counts as loaded, as an empty list, not as a
                    // failure.
                    _library.value = LoadState.Loaded(r.data?.items ?: emptyList())
                } else {
                    _library.value = LoadState.Failed("server returned status=${r.status}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "library fetch failed: ${e.message}")
                // Connectivity is checked when the failure happens, so noNetwork reflects the
                // network at that moment.
                _library.value = LoadState.Failed(
                    e.message ?: "fetch failed",
                    noNetwork = !Connectivity.isOnline(getApplication())
                )
            }
        }
    }

    /** Fetch a single library item. */
    fun loadLibraryItem(slug: String) {
        _libraryItem.value = LoadState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val r = api.getLibraryItem(slug)
                val item = r.data
                // Unlike the library list, a success with a null item is treated as a failure.
                if (r.status == "success" && item != null) {
                    _libraryItem.value = LoadState.Loaded(item)
                } else {
                    _libraryItem.value = LoadState.Failed(r.message ?: "not found")
                }
            } catch (e: Exception) {
                Log.w(TAG, "library item fetch failed: ${e.message}")
                _libraryItem.value = LoadState.Failed(
                    e.message ?: "fetch failed",
                    noNetwork = !Connectivity.isOnline(getApplication())
                )
            }
        }
    }

    /** Drop the cached library item. */
    fun clearLibraryItem() { _libraryItem.value = null }

    fun loadNextAssignment() {
        _nextAssignment.value = LoadState.Loading
        // Picking up a new assignment resets the previous result.
        _assignmentResult.value = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val r = api.getNextAssignment()
                val data = r.data
                if (r.status == "success" && data != null) {
                    _nextAssignment.value = LoadState.Loaded(data)
                } else {
                    _nextAssignment.value = LoadState.Failed(r.message ?: "server returned status=${r.status}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "next assignment fetch failed: ${e.message}")
                _nextAssignment.value = LoadState.Failed(
                    e.message ?: "fetch failed",
                    noNetwork = !Connectivity.isOnline(getApplication())
                )
            }
        }
    }

    /**
     * Fetch the student's recent submissions.
     */
    fun loadMyAssignments() {
        // There is no loading state here. A non-success status or an exception leaves the previous
        // list untouched.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val r = api.getMyAssignments()
                if (r.status == "success") {
                    _mySubmissions.value = r.data?.submissions ?: emptyList()
                }
            } catch (e: Exception) {
                Log.w(TAG, "my assignments fetch failed: ${e.message}")
            }
        }
    }

    // Practice-assignment submit. The VM just surfaces the result for the UI
    // to render; failures are reported through onError on the main thread.
    fun submitAssignment(slug: String, body: String, onError: (String) -> Unit) {
        /**
         * Set before launching, so a second tap before this coroutine runs returns early instead
         * of sending the same body twice.
         */
        if (_assignmentSubmitting.value) return
        _assignmentSubmitting.value = true
        /**
         * Runs on IO, so the onError callbacks below switch to Main themselves.
         */
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val r = api.submitAssignment(AssignmentSubmitRequest(slug, body))
                val payload = r.data
                // A "success" status with no data is still reported as a failure, with the status
                // text in the message.
                if (r.status == "success" && payload != null) {
                    _assignmentResult.value = payload
                    // Refresh the learner's submissions after a successful submit.
                    loadMyAssignments()
                    // Logged only when the submit succeeds; failures show up only in the Log.w
                    // below and in onError.
                    logEvent("assignment_submitted", mapOf("slug" to slug, "passed" to payload.passed, "score" to payload.score))
                } else withContext(Dispatchers.Main) { reportSubmitFailure(onError, r) }
            } catch (e: Exception) {
                Log.w(TAG, "assignment submit failed: ${e.message}")
                withContext(Dispatchers.Main) { reportSubmitException(onError, e) }
            } finally { _assignmentSubmitting.value = false }
        }
    }

    fun clearAssignmentResult() { _assignmentResult.value = null }


    /** Clears the current lesson, pack, lesson error and next-lesson suggestion. */
    fun clearCurrentLesson() {
        _currentLesson.value = null
        _currentPack.value = null
        _lessonError.value = null
        _nextLesson.value = null
    }


    /**
     * Each engine may never have been created, hence the null-safe calls; they are released only
     * here, when the view model is discarded.
     */
    override fun onCleared() {
        super.onCleared()
        nativeSttManager?.destroy()
        syllableRecognizer?.shutdown()
        ttsManager?.shutdown()
    }
}
