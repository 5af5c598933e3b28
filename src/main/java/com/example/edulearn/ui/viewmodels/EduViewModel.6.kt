package com.example.edulearn.ui.viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.AgeBand
import com.example.edulearn.data.EduLearnDatabase
import com.example.edulearn.data.EnglishLessonEntity
import com.example.edulearn.data.MathLessonEntity
import com.example.edulearn.data.StudentProfile
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.network.AuthHolder
import com.example.edulearn.data.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class EduViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    internal val lessonDao = EduLearnDatabase.getDatabase(application).lessonDao()

    // Backend API
    internal val api = RetrofitClient.getInstance(application).apiService

    /** Short user-facing status. */
    private val _systemMessage = MutableStateFlow("")

    internal val _studentProfile = MutableStateFlow<StudentProfile?>(null)

    internal val _hasAuthToken = MutableStateFlow(false)

    /** True while a login request is in flight. */
    private val _authBusy = MutableStateFlow(false)

    /**
     * Signs the student in, stores the session token and identity, and refreshes
     * the dependent state. Throws with the server's message when the login fails.
     */
    suspend fun login(studentId: String, password: String): StudentProfile {
        val app = getApplication<Application>()
        _authBusy.value = true
        try {
            val resp = withContext(Dispatchers.IO) {
                api.login(studentId, password)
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
            Log.e("EduViewModel", "Curriculum sync failed; using offline data", e)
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
            EnglishLessonEntity(word = "Apple", emoji = "\uD83C\uDF4E", definition = "A sweet red or green fruit"),
        )
        val seedMath = listOf(
            MathLessonEntity(question = "1 + 1", answer = "2", latex = "\$\$ 1 + 1 \$\$"),
        )
        lessonDao.insertEnglishLessons(seedEnglish)
        lessonDao.insertMathLessons(seedMath)
    }

}
