package com.example.edulearn.ui.viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.network.ApiService
import com.example.edulearn.data.network.AssignmentResultDto
import com.example.edulearn.data.network.AssignmentSubmitRequest
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.data.network.NextLessonDto
import com.example.edulearn.data.network.Pack
import com.example.edulearn.services.NativeSttManager
import com.example.edulearn.services.SyllableRecognizer
import com.example.edulearn.services.TtsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class EduViewModel(application: Application) : AndroidViewModel(application) {

    private var ttsManager: TtsManager? = null
    private var nativeSttManager: NativeSttManager? = null

    // Pronunciation-assessment recognizer.
    private var syllableRecognizer: SyllableRecognizer? = null


    private val api: ApiService

    // ── Lesson ──────────────────────────────────────────────────────────
    private val _currentPack = MutableStateFlow<Pack?>(null)
    private val _currentLesson = MutableStateFlow<Lesson?>(null)
    private val _lessonError = MutableStateFlow<String?>(null)

    // Practice assignment result — populated after a successful submit.
    private val _assignmentResult = MutableStateFlow<AssignmentResultDto?>(null)

    // True while an assignment submit is in flight; guards against double submits.
    private val _assignmentSubmitting = MutableStateFlow(false)

    // Next-lesson suggestion; reset by clearCurrentLesson.
    private val _nextLesson = MutableStateFlow<NextLessonDto?>(null)

    // ── Native on-device STT bridge ─────────────────────────────────────
    // State of the on-device speech model download.
    sealed class SpeechModelState {
        object Hidden : SpeechModelState()
        object Needed : SpeechModelState()
        data class Downloading(val pct: Int) : SpeechModelState()
        data class Failed(val message: String) : SpeechModelState()
    }
    data class SyllableHeard(val syllable: String?, val raw: String, val seq: Int)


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
                } else withContext(Dispatchers.Main) { onError("Submission failed: ${r.status}") }
            } catch (e: Exception) {
                Log.w("EduViewModel", "assignment submit failed: ${e.message}")
                withContext(Dispatchers.Main) { onError(e.message ?: "Submission failed") }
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

    companion object
}
