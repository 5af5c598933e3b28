package com.example.edulearn.ui.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.AppDatabase
import com.example.edulearn.data.CourseGateState
import com.example.edulearn.data.DeviceIdProvider
import com.example.edulearn.data.EnglishLessonEntity
import com.example.edulearn.data.LoadState
import com.example.edulearn.data.MathLessonEntity
import com.example.edulearn.data.StudentProfile
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.network.ApiClient
import com.example.edulearn.data.network.AssignmentNextData
import com.example.edulearn.data.network.AssignmentResultDto
import com.example.edulearn.data.network.AuthHolder
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.data.network.LibraryItemDto
import com.example.edulearn.data.network.NextLessonDto
import com.example.edulearn.data.network.Pack
import com.example.edulearn.data.network.PackSummary
import com.example.edulearn.data.network.PassportDto
import com.example.edulearn.data.network.ProgrammeProgress
import com.example.edulearn.data.network.ProgrammeSummary
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class EduViewModel(application: Application) : AndroidViewModel(application) {
    private val database = AppDatabase.getDatabase(application)
    val lessonDao = database.lessonDao()

    private val api = ApiClient.apiService
    private val _englishLessons = MutableStateFlow<List<EnglishLessonEntity>>(emptyList())
    val englishLessons: StateFlow<List<EnglishLessonEntity>> = _englishLessons.asStateFlow()

    private val _mathLessons = MutableStateFlow<List<MathLessonEntity>>(emptyList())
    val mathLessons: StateFlow<List<MathLessonEntity>> = _mathLessons.asStateFlow()

    // Speech recognition
    private val _sttResult = MutableStateFlow("")
    val sttResult: StateFlow<String> = _sttResult.asStateFlow()
    private val _sttCandidates = MutableStateFlow<List<String>>(emptyList())
    val sttCandidates: StateFlow<List<String>> = _sttCandidates.asStateFlow()
    private val _sttPartial = MutableStateFlow("")
    val sttPartial: StateFlow<String> = _sttPartial.asStateFlow()
    private val _sttLevel = MutableStateFlow(0f)
    val sttLevel: StateFlow<Float> = _sttLevel.asStateFlow()
    private val _sttListening = MutableStateFlow(false)
    val sttListening: StateFlow<Boolean> = _sttListening.asStateFlow()
    private val _sttError = MutableStateFlow<String?>(null)
    val sttError: StateFlow<String?> = _sttError.asStateFlow()
    private val _sttAvailable = MutableStateFlow(true)
    val sttAvailable: StateFlow<Boolean> = _sttAvailable.asStateFlow()

    // Text-to-speech
    private val _ttsSpeaking = MutableStateFlow(false)
    val ttsSpeaking: StateFlow<Boolean> = _ttsSpeaking.asStateFlow()

    // Recognizer readiness (null until known), speech model state and per-syllable recognition.
    private val _recognizerReady = MutableStateFlow<Boolean?>(null)
    val recognizerReady: StateFlow<Boolean?> = _recognizerReady.asStateFlow()
    private val _speechModel = MutableStateFlow<SpeechModelState>(SpeechModelState.Hidden)
    val speechModel: StateFlow<SpeechModelState> = _speechModel.asStateFlow()
    private val _sylPartial = MutableStateFlow("")
    val sylPartial: StateFlow<String> = _sylPartial.asStateFlow()
    private val _sylListening = MutableStateFlow(false)
    val sylListening: StateFlow<Boolean> = _sylListening.asStateFlow()

    private val _sylHeard = MutableStateFlow<SyllableHeard?>(null)
    val sylHeard: StateFlow<SyllableHeard?> = _sylHeard.asStateFlow()

    /**
     * Shown until another message replaces it.
     */
    private val _systemMessage = MutableStateFlow("Initializing system...")
    val systemMessage: StateFlow<String> = _systemMessage.asStateFlow()

    private val _deviceId = MutableStateFlow<String?>(null)
    val deviceId: StateFlow<String?> = _deviceId.asStateFlow()
    
    private val _studentProfile = MutableStateFlow<StudentProfile?>(null)
    val studentProfile: StateFlow<StudentProfile?> = _studentProfile.asStateFlow()

    /** True once the stored profile and settings have been read at startup. */
    private val _enrolmentChecked = MutableStateFlow(false)
    val enrolmentChecked: StateFlow<Boolean> = _enrolmentChecked.asStateFlow()

    /** Mirrors whether a non-blank auth token is persisted. */
    private val _hasAuthToken = MutableStateFlow(false)
    val hasAuthToken: StateFlow<Boolean> = _hasAuthToken.asStateFlow()

    // Library catalogue.
    private val _library = MutableStateFlow<LoadState<List<LibraryItemDto>>>(LoadState.Loading)
    val library: StateFlow<LoadState<List<LibraryItemDto>>> = _library.asStateFlow()
    /**
     * Stays null until some item's state is set.
     */
    private val _libraryItem = MutableStateFlow<LoadState<LibraryItemDto>?>(null)
    val libraryItem: StateFlow<LoadState<LibraryItemDto>?> = _libraryItem.asStateFlow()

    // Student assignments — next assignment, the student's submissions, and the last result.
    private val _nextAssignment = MutableStateFlow<LoadState<AssignmentNextData>>(LoadState.Loading)
    val nextAssignment: StateFlow<LoadState<AssignmentNextData>> = _nextAssignment.asStateFlow()
    private val _mySubmissions = MutableStateFlow<List<AssignmentResultDto>>(emptyList())
    val mySubmissions: StateFlow<List<AssignmentResultDto>> = _mySubmissions.asStateFlow()
    private val _assignmentResult = MutableStateFlow<AssignmentResultDto?>(null)
    val assignmentResult: StateFlow<AssignmentResultDto?> = _assignmentResult.asStateFlow()
    private val _assignmentSubmitting = MutableStateFlow(false)
    val assignmentSubmitting: StateFlow<Boolean> = _assignmentSubmitting.asStateFlow()

    private val _authBusy = MutableStateFlow(false)
    val authBusy: StateFlow<Boolean> = _authBusy.asStateFlow()

    private val _country = MutableStateFlow<String?>(null)
    val country: StateFlow<String?> = _country.asStateFlow()

    // Course gate.
    private val _courseGate = MutableStateFlow<CourseGateState?>(null)
    val courseGate: StateFlow<CourseGateState?> = _courseGate.asStateFlow()

    // ── Course playback ────────────────────────────────────────
    private val _currentPack = MutableStateFlow<Pack?>(null)
    val currentPack: StateFlow<Pack?> = _currentPack.asStateFlow()

    /** Non-null while a lesson is on screen. */
    private val _currentLesson = MutableStateFlow<Lesson?>(null)
    val currentLesson: StateFlow<Lesson?> = _currentLesson.asStateFlow()

    /** True while a lesson is loading. */
    private val _lessonLoading = MutableStateFlow(false)
    val lessonLoading: StateFlow<Boolean> = _lessonLoading.asStateFlow()

    /** Error message for the current lesson, if any. */
    private val _lessonError = MutableStateFlow<String?>(null)
    val lessonError: StateFlow<String?> = _lessonError.asStateFlow()

    /** The next lesson to resume; null when none is loaded. */
    private val _nextLesson = MutableStateFlow<NextLessonDto?>(null)
    val nextLesson: StateFlow<NextLessonDto?> = _nextLesson.asStateFlow()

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

    /** Per-programme progress. */
    private val _programmeProgress =
        MutableStateFlow<Map<String, ProgrammeProgress>>(emptyMap())
    val programmeProgress: StateFlow<Map<String, ProgrammeProgress>> =
        _programmeProgress.asStateFlow()

    /** Student passport; null until loaded. */
    private val _passport = MutableStateFlow<PassportDto?>(null)
    val passport: StateFlow<PassportDto?> = _passport.asStateFlow()
    private val _passportLoading = MutableStateFlow(false)
    val passportLoading: StateFlow<Boolean> = _passportLoading.asStateFlow()

    // Student summary.
    private val _studentSummary = MutableStateFlow<com.example.edulearn.data.network.StudentSummary?>(null)
    val studentSummary: StateFlow<com.example.edulearn.data.network.StudentSummary?> = _studentSummary.asStateFlow()

    // Certificates — the current certificate and a newly issued diploma.
    private val _certificate = MutableStateFlow<com.example.edulearn.data.network.CertificateDto?>(null)
    val certificate: StateFlow<com.example.edulearn.data.network.CertificateDto?> = _certificate.asStateFlow()
    private val _newDiploma = MutableStateFlow<com.example.edulearn.data.network.CertificateDto?>(null)
    val newDiploma: StateFlow<com.example.edulearn.data.network.CertificateDto?> = _newDiploma.asStateFlow()

    // Tutors the learner has met, restored from the local store on load.
    private val _metTutors = MutableStateFlow<Set<String>>(emptySet())
    val metTutors: StateFlow<Set<String>> = _metTutors.asStateFlow()

    // Assembly message (null = none) and the day it was last dismissed (-1 until restored).
    private val _assembly = MutableStateFlow<com.example.edulearn.data.network.AssemblyDto?>(null)
    val assembly: StateFlow<com.example.edulearn.data.network.AssemblyDto?> = _assembly.asStateFlow()
    private val _assemblyDismissedDay = MutableStateFlow(-1L)
    val assemblyDismissedDay: StateFlow<Long> = _assemblyDismissedDay.asStateFlow()

    // The learner's "reduce animations" preference.
    private val _reduceAnimations = MutableStateFlow(false)
    val reduceAnimations: StateFlow<Boolean> = _reduceAnimations.asStateFlow()

    // Locale whose text-to-speech voice is missing; null when none.
    private val _missingTtsLocale = MutableStateFlow<Locale?>(null)
    val missingTtsLocale: StateFlow<Locale?> = _missingTtsLocale.asStateFlow()

    /**
     * Starts as the device default. It is only changed elsewhere, for example through
     * applyTeachingLocale.
     */
    private var currentLocale: Locale = Locale.getDefault()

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
            AuthHolder.setToken(token)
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

}
