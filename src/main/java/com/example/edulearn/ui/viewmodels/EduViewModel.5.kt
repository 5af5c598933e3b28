package com.example.edulearn.ui.viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.AgeBand
import com.example.edulearn.data.Connectivity
import com.example.edulearn.data.DeviceIdProvider
import com.example.edulearn.data.LoadState
import com.example.edulearn.data.StudentProfile
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.network.ApiService
import com.example.edulearn.data.network.PackSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

private const val TAG = "EduViewModel"

class EduViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private val api: ApiService

    private val _deviceId = MutableStateFlow<String?>(null)

    // Current student profile and whether an auth token is held.
    private val _studentProfile = MutableStateFlow<StudentProfile?>(null)
    private val _hasAuthToken = MutableStateFlow(false)

    /** Pack manifest state. */
    private val _packManifest = MutableStateFlow<LoadState<List<PackSummary>>>(LoadState.Loading)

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
    fun openFirstTrackOf(programmeId: String, onResolved: (String, Int) -> Unit) {
        // The course is set synchronously, before the track lookup starts.
        setCourse(programmeId)
        viewModelScope.launch { resolveFirstTrack(onResolved, this@EduViewModel, programmeId) }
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
        withContext(Dispatchers.IO) { saveEnrolment(profile, deviceId, password, app) }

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
            enrolStudentExtra(profile, deviceId)
        }
        return profile
    }

}
