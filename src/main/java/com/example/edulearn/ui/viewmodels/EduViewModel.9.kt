package com.example.edulearn.ui.viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.CourseGateState
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.network.AuthHolder
import com.example.edulearn.data.network.GatedLessonResponse
import com.example.edulearn.data.network.NextLessonDto
import com.example.edulearn.data.network.SetCourseRequest
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class EduViewModel(application: Application) : AndroidViewModel(application) {

    /* ----------------------------- curriculum next-lesson ----------------------------- */

    /** The next lesson the server points at after the lesson just completed. Null while resolving or if
     *  the lookup failed. */
    private val _nextLesson = MutableStateFlow<NextLessonDto?>(null)

    companion object {
        private const val TAG = "EduViewModel"
    }

    /** Server-supplied message from an HTTP error body, or null when there is none or it can't be parsed. */
    private fun httpErrorMessage(e: HttpException): String? = runCatching {
        // The `return null` exits httpErrorMessage itself, so a missing or blank error body yields
        // null without parsing, and any parse failure is also turned into null by runCatching.
        val body = e.response()?.errorBody()?.string()?.takeIf { !it.isBlank() } ?: return null
        Gson().fromJson(body, GatedLessonResponse::class.java)?.message
    }.getOrNull()

    /* ----------------------------- course gate ----------------------------- */

    /** The enrolled course, as last reported by the server. */
    private val _courseGate = MutableStateFlow<CourseGateState?>(null)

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

}
