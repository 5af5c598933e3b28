package com.example.edulearn.ui.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.edulearn.data.AppDatabase
import com.example.edulearn.data.CourseGateState
import com.example.edulearn.data.EnglishLessonEntity
import com.example.edulearn.data.LessonDao
import com.example.edulearn.data.LoadState
import com.example.edulearn.data.MathLessonEntity
import com.example.edulearn.data.StudentProfile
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
import com.example.edulearn.services.NativeSttManager
import com.example.edulearn.services.SyllableRecognizer
import com.example.edulearn.services.TtsManager
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Every property is lateinit, so each must be assigned before first use. Reading any flow before
 * that throws UninitializedPropertyAccessException rather than returning an empty state.
 */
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

    /**
     * These collaborators are lateinit and must be set up before any method touches speech,
     * storage or the network.
     */
    private lateinit var nativeSttManager: NativeSttManager
    private lateinit var ttsManager: TtsManager
    private lateinit var database: AppDatabase
    private lateinit var lessonDao: LessonDao
    /** Backend HTTP client. */
    private lateinit var api: ApiService

    /**
     * Each state comes as a private MutableStateFlow paired with a public read-only StateFlow
     * whose setter is private. Outside code can only collect, and every write goes through this
     * class. Keep the public view pointing at the same instance as its mutable twin, or writes
     * will never reach collectors.
     */
    private lateinit var _englishLessons: MutableStateFlow<List<EnglishLessonEntity>>
    lateinit var englishLessons: StateFlow<List<EnglishLessonEntity>>
        private set

    private lateinit var _mathLessons: MutableStateFlow<List<MathLessonEntity>>
    lateinit var mathLessons: StateFlow<List<MathLessonEntity>>
        private set

    private lateinit var _sttResult: MutableStateFlow<String>
    lateinit var sttResult: StateFlow<String>
        private set
    private lateinit var _sttCandidates: MutableStateFlow<List<String>>
    lateinit var sttCandidates: StateFlow<List<String>>
        private set
    private lateinit var _sttPartial: MutableStateFlow<String>
    lateinit var sttPartial: StateFlow<String>
        private set
    private lateinit var _sttLevel: MutableStateFlow<Float>
    lateinit var sttLevel: StateFlow<Float>
        private set
    private lateinit var _sttListening: MutableStateFlow<Boolean>
    lateinit var sttListening: StateFlow<Boolean>
        private set
    private lateinit var _sttError: MutableStateFlow<String?>
    lateinit var sttError: StateFlow<String?>
        private set
    private lateinit var _sttAvailable: MutableStateFlow<Boolean>
    lateinit var sttAvailable: StateFlow<Boolean>
        private set
    private lateinit var _ttsSpeaking: MutableStateFlow<Boolean>
    lateinit var ttsSpeaking: StateFlow<Boolean>
        private set
    private lateinit var _recognizerReady: MutableStateFlow<Boolean>
    lateinit var recognizerReady: StateFlow<Boolean>
        private set
    private lateinit var _speechModel: MutableStateFlow<SpeechModelState>
    lateinit var speechModel: StateFlow<SpeechModelState>
        private set

    /**
     * This is a plain counter, not a flow, so changing it triggers no recomposition or collection.
     */
    private var sylSeq = 0
    private lateinit var _sylPartial: MutableStateFlow<String>
    lateinit var sylPartial: StateFlow<String>
        private set
    private lateinit var _sylListening: MutableStateFlow<Boolean>
    lateinit var sylListening: StateFlow<Boolean>
        private set
    private lateinit var _sylHeard: MutableStateFlow<SyllableHeard?>
    lateinit var sylHeard: StateFlow<SyllableHeard?>
        private set
    private lateinit var syllableRecognizer: SyllableRecognizer

    private lateinit var _systemMessage: MutableStateFlow<String>
    lateinit var systemMessage: StateFlow<String>
        private set

    private lateinit var _deviceId: MutableStateFlow<String?>
    lateinit var deviceId: StateFlow<String?>
        private set

    /**
     * These three views stay private, unlike the other flows, so only this class can read them;
     * nothing outside can observe profile, enrolment or token state directly.
     */
    private lateinit var _studentProfile: MutableStateFlow<StudentProfile?>
    private lateinit var studentProfile: StateFlow<StudentProfile?>

    private lateinit var _enrolmentChecked: MutableStateFlow<Boolean>
    private lateinit var enrolmentChecked: StateFlow<Boolean>

    private lateinit var _hasAuthToken: MutableStateFlow<Boolean>
    private lateinit var hasAuthToken: StateFlow<Boolean>

    private lateinit var _library: MutableStateFlow<LoadState<List<LibraryItemDto>>>
    lateinit var library: StateFlow<LoadState<List<LibraryItemDto>>>
        private set
    private lateinit var _libraryItem: MutableStateFlow<LoadState<LibraryItemDto>>
    lateinit var libraryItem: StateFlow<LoadState<LibraryItemDto>>
        private set

    private lateinit var _nextAssignment: MutableStateFlow<LoadState<AssignmentNextData>>
    lateinit var nextAssignment: StateFlow<LoadState<AssignmentNextData>>
        private set
    private lateinit var _mySubmissions: MutableStateFlow<List<AssignmentResultDto>>
    lateinit var mySubmissions: StateFlow<List<AssignmentResultDto>>
        private set
    private lateinit var _assignmentResult: MutableStateFlow<AssignmentResultDto?>
    lateinit var assignmentResult: StateFlow<AssignmentResultDto?>
        private set
    private lateinit var _assignmentSubmitting: MutableStateFlow<Boolean>
    lateinit var assignmentSubmitting: StateFlow<Boolean>
        private set

    private lateinit var _authBusy: MutableStateFlow<Boolean>
    lateinit var authBusy: StateFlow<Boolean>
        private set

    private lateinit var _country: MutableStateFlow<String>
    lateinit var country: StateFlow<String>
        private set

    private lateinit var _courseGate: MutableStateFlow<CourseGateState>
    lateinit var courseGate: StateFlow<CourseGateState>
        private set

    private lateinit var _currentPack: MutableStateFlow<Pack?>
    lateinit var currentPack: StateFlow<Pack?>
        private set
    private lateinit var _currentLesson: MutableStateFlow<Lesson?>
    lateinit var currentLesson: StateFlow<Lesson?>
        private set
    private lateinit var _lessonLoading: MutableStateFlow<Boolean>
    lateinit var lessonLoading: StateFlow<Boolean>
        private set
    private lateinit var _lessonError: MutableStateFlow<String?>
    lateinit var lessonError: StateFlow<String?>
        private set
    private lateinit var _nextLesson: MutableStateFlow<NextLessonDto?>
    lateinit var nextLesson: StateFlow<NextLessonDto?>
        private set

    private lateinit var _packManifest: MutableStateFlow<LoadState<List<PackSummary>>>
    lateinit var packManifest: StateFlow<LoadState<List<PackSummary>>>
        private set
    private lateinit var _programmes: MutableStateFlow<LoadState<List<ProgrammeSummary>>>
    lateinit var programmes: StateFlow<LoadState<List<ProgrammeSummary>>>
        private set
    /**
     * StateFlow only emits when the new value is not equal to the current one, so updating this
     * map in place would not reach observers. Assign a new map on every change. The same applies
     * to the lists and sets held in the other flows.
     */
    private lateinit var _programmeProgress: MutableStateFlow<Map<String, ProgrammeProgress>>
    lateinit var programmeProgress: StateFlow<Map<String, ProgrammeProgress>>
        private set

    private lateinit var _passport: MutableStateFlow<PassportDto?>
    lateinit var passport: StateFlow<PassportDto?>
        private set
    private lateinit var _passportLoading: MutableStateFlow<Boolean>
    lateinit var passportLoading: StateFlow<Boolean>
        private set

    private lateinit var _studentSummary: MutableStateFlow<StudentSummary?>
    lateinit var studentSummary: StateFlow<StudentSummary?>
        private set
    private lateinit var _certificate: MutableStateFlow<CertificateDto?>
    lateinit var certificate: StateFlow<CertificateDto?>
        private set
    private lateinit var _newDiploma: MutableStateFlow<CertificateDto?>
    lateinit var newDiploma: StateFlow<CertificateDto?>
        private set

    /**
     * Replace this set with a new one on every update instead of mutating it, so that the
     * StateFlow sees a different value and emits.
     */
    private lateinit var _metTutors: MutableStateFlow<Set<String>>
    lateinit var metTutors: StateFlow<Set<String>>
        private set

    private lateinit var _assembly: MutableStateFlow<AssemblyDto?>
    lateinit var assembly: StateFlow<AssemblyDto?>
        private set
    private lateinit var _assemblyDismissedDay: MutableStateFlow<Long>
    lateinit var assemblyDismissedDay: StateFlow<Long>
        private set

    private lateinit var _reduceAnimations: MutableStateFlow<Boolean>
    lateinit var reduceAnimations: StateFlow<Boolean>
        private set

    private lateinit var _missingTtsLocale: MutableStateFlow<Locale?>
    lateinit var missingTtsLocale: StateFlow<Locale?>
        private set

    /**
     * This is held as a plain field, so a change of locale is not pushed to observers the way the
     * flows below are.
     */
    private lateinit var currentLocale: Locale
    /**
     * This is a plain mutable set, not a flow, so additions here never notify observers. Being
     * lateinit, reading it before assignment throws.
     */
    private lateinit var issuedProgrammeIds: MutableSet<String>

}
