package com.example.edulearn.ui.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.AccentLocale
import com.example.edulearn.data.AppDatabase
import com.example.edulearn.data.Connectivity
import com.example.edulearn.data.CourseGateState
import com.example.edulearn.data.EnglishLessonEntity
import com.example.edulearn.data.LanguageOption
import com.example.edulearn.data.Languages
import com.example.edulearn.data.LoadState
import com.example.edulearn.data.MathLessonEntity
import com.example.edulearn.data.StudentProfile
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.network.ApiService
import com.example.edulearn.data.network.AssemblyDto
import com.example.edulearn.data.network.AssignmentNextData
import com.example.edulearn.data.network.AssignmentResultDto
import com.example.edulearn.data.network.CertificateDto
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.data.network.LibraryItemDto
import com.example.edulearn.data.network.NextLessonDto
import com.example.edulearn.data.network.Pack
import com.example.edulearn.data.network.PackSummary
import com.example.edulearn.data.network.PassportDto
import com.example.edulearn.data.network.ProgrammeProgress
import com.example.edulearn.data.network.ProgrammeSummary
import com.example.edulearn.data.network.StudentSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

class EduViewModel(application: Application, private val api: ApiService) : AndroidViewModel(application) {

    companion object

    // ── Speech-to-text ────────────────────────────────────────────────────────
    private val speech = SpeechInputService(application)

    /**
     * WhileSubscribed(5_000) keeps the database query alive for 5 s after the last collector
     * leaves, so a quick resubscribe such as a rotation does not restart it. Until the first
     * emission the value is emptyList(), which looks the same as an empty table.
     */
    val englishLessons: StateFlow<List<EnglishLessonEntity>> =
        AppDatabase.getInstance(application)
            .englishLessonDao()
            .observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val mathLessons: StateFlow<List<MathLessonEntity>> =
        AppDatabase.getInstance(application)
            .mathLessonDao()
            .observeAll()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val sttResult     = speech.result
    val sttCandidates = speech.candidates
    val sttPartial    = speech.partialResult
    val sttLevel      = speech.rmsLevel
    val sttListening  = speech.isListening
    val sttError      = speech.error
    val sttAvailable  = speech.isAvailable

    // ── Text-to-speech ────────────────────────────────────────────────────────
    private val tts = TextToSpeechService(application)
    val ttsSpeaking = tts.isSpeaking

    val recognizerReady: StateFlow<Boolean> = voiceEngine.ready

    /**
     * The initial state is a snapshot of recognizerReady taken once, at construction.
     */
    private val _speechModel = MutableStateFlow<SpeechModelState>(
        if (recognizerReady.value) SpeechModelState.Ready else SpeechModelState.Missing,
    )
    val speechModel: StateFlow<SpeechModelState> = _speechModel

    /** Starts the speech model download; no-op while a download is in progress. */
    fun downloadSpeechModel() {
        if (_speechModel.value is SpeechModelState.Downloading) return
        val app = getApplication<Application>()
        // Downloading is set before the launch, so a second tap arriving before the coroutine
        // starts already hits the guard above and returns.
        _speechModel.value = SpeechModelState.Downloading(0)
        viewModelScope.launch(Dispatchers.IO) {
            downloadSpeechModelInBackground(app, this@EduViewModel)
        }
    }

    val sylPartial = voiceEngine.partial
    val sylListening = voiceEngine.listening
    val sylHeard = voiceEngine.heard

    // ── Student profile ──────────────────────────────────────────────────────
    private val _systemMessage = MutableStateFlow("")
    val systemMessage: StateFlow<String> = _systemMessage

    private val _deviceId = MutableStateFlow("")
    val deviceId: StateFlow<String> = _deviceId

    private val _studentProfile = MutableStateFlow(StudentProfileStore.get(application))
    val studentProfile: StateFlow<StudentProfile> = _studentProfile

    /**
     * Seeded once from AuthService at construction.
     */
    private val _enrolmentChecked = MutableStateFlow(AuthService(application).isAuthenticated())
    val enrolmentChecked: StateFlow<Boolean> = _enrolmentChecked

    /**
     * This reads false until the token store's first emission, so false here does not prove there
     * is no token.
     */
    val hasAuthToken: StateFlow<Boolean> =
        AuthTokenStore.hasToken.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    private val _library = MutableStateFlow<LoadState<List<LibraryItemDto>>>(LoadState.Idle)
    val library: StateFlow<LoadState<List<LibraryItemDto>>> = _library
    private val _libraryItem = MutableStateFlow<LoadState<LibraryItemDto>>(LoadState.Idle)
    val libraryItem: StateFlow<LoadState<LibraryItemDto>> = _libraryItem

    // ── Assignment grading ───────────────────────────────────────────────────
    private val _nextAssignment = MutableStateFlow<LoadState<AssignmentNextData>>(LoadState.Idle)
    val nextAssignment: StateFlow<LoadState<AssignmentNextData>> = _nextAssignment
    private val _mySubmissions = MutableStateFlow<List<AssignmentResultDto>>(emptyList())
    val mySubmissions: StateFlow<List<AssignmentResultDto>> = _mySubmissions
    private val _assignmentResult = MutableStateFlow<AssignmentResultDto?>(null)
    val assignmentResult: StateFlow<AssignmentResultDto?> = _assignmentResult
    private val _assignmentSubmitting = MutableStateFlow(false)
    val assignmentSubmitting: StateFlow<Boolean> = _assignmentSubmitting

    private val _authBusy = MutableStateFlow(false)
    val authBusy: StateFlow<Boolean> = _authBusy

    private val _country = MutableStateFlow<String?>(null)
    val country: StateFlow<String?> = _country

    /**
     * Stores the country code ("XX" clears the in-memory selection), then runs
     * [onApplied] on the main thread and logs the change.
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
                _studentProfile.value = prof
                onApplied()
            }
            // Logging runs after onApplied and its failure is swallowed, so it can never delay or
            // cancel the callback.
            runCatching {
                // A null code is logged as an empty string.
                logEvent("country_set", mapOf("country" to (code ?: "")))
            }
        }
    }

    private val _courseGate = MutableStateFlow(CourseGateState.EMPTY)
    val courseGate: StateFlow<CourseGateState> = _courseGate

    private val _currentPack = MutableStateFlow<Pack?>(null)
    val currentPack: StateFlow<Pack?> = _currentPack

    private val _currentLesson = MutableStateFlow<Lesson?>(null)
    val currentLesson: StateFlow<Lesson?> = _currentLesson

    private val _lessonLoading = MutableStateFlow(false)
    val lessonLoading: StateFlow<Boolean> = _lessonLoading

    private val _lessonError = MutableStateFlow("")
    val lessonError: StateFlow<String> = _lessonError

    private val _nextLesson = MutableStateFlow<NextLessonDto?>(null)
    val nextLesson: StateFlow<NextLessonDto?> = _nextLesson

    private val _packManifest = MutableStateFlow<LoadState<List<PackSummary>>>(LoadState.Idle)
    val packManifest: StateFlow<LoadState<List<PackSummary>>> = _packManifest

    private val _programmes = MutableStateFlow<LoadState<List<ProgrammeSummary>>>(LoadState.Idle)
    val programmes: StateFlow<LoadState<List<ProgrammeSummary>>> = _programmes
    private val _programmeProgress =
        MutableStateFlow<Map<String, com.example.edulearn.data.network.ProgrammeProgress>>(emptyMap())
    val programmeProgress: StateFlow<Map<String, ProgrammeProgress>> = _programmeProgress

    private val _passport = MutableStateFlow<PassportDto?>(null)
    val passport: StateFlow<PassportDto?> = _passport
    private val _passportLoading = MutableStateFlow(false)
    val passportLoading: StateFlow<Boolean> = _passportLoading
    private val _studentSummary = MutableStateFlow<StudentSummary?>(null)
    val studentSummary: StateFlow<StudentSummary?> = _studentSummary
    private val _certificate = MutableStateFlow<CertificateDto?>(null)
    val certificate: StateFlow<CertificateDto?> = _certificate
    private val _newDiploma =
        MutableStateFlow<com.example.edulearn.data.network.CertificateDto?>(null)
    val newDiploma: StateFlow<CertificateDto?> = _newDiploma

    fun dismissNewDiploma() {
        _newDiploma.value = null
    }

    private val _metTutors = MutableStateFlow<Set<String>>(emptySet())
    val metTutors: StateFlow<Set<String>> = _metTutors

    private val _assembly = MutableStateFlow<AssemblyDto?>(null)
    val assembly: StateFlow<AssemblyDto?> = _assembly

    /**
     * 0L is the starting value, set before any dismissal is recorded.
     */
    private val _assemblyDismissedDay = MutableStateFlow(0L)
    val assemblyDismissedDay: StateFlow<Long> = _assemblyDismissedDay

    private val _reduceAnimations = MutableStateFlow(isReduceMotion(application))
    val reduceAnimations: StateFlow<Boolean> = _reduceAnimations

    private val _missingTtsLocale = MutableStateFlow<Locale?>(null)
    val missingTtsLocale: StateFlow<Locale?> = _missingTtsLocale

    /**
     * Picks the teaching language, else the first known fallback code, else the
     * first listed language, and applies its locale for the current country.
     */
    private fun applyTeachingLocale(teachingLanguageCode: String, fallbackCodes: List<String> = emptyList()) {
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
                android.util.Log.w("EduViewModel", "programmes fetch failed: ${t.message}")
                // Connectivity is checked only after the call fails, so the offline flag shows the
                // state at that moment, not at request time.
                val online = Connectivity.isOnline(getApplication<Application>())
                // The second argument is true when the device is offline, which lets the UI tell a
                // dropped connection from a server error.
                _programmes.value = LoadState.Failed(t.message ?: "fetch failed", !online)
            }
        }
    }

}
