package com.example.edulearn.ui.viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.LoadState
import com.example.edulearn.data.StudentProfile
import com.example.edulearn.data.dataOrEmpty
import com.example.edulearn.data.network.ApiService
import com.example.edulearn.data.network.AssemblyDto
import com.example.edulearn.data.network.PassportDto
import com.example.edulearn.data.network.ProgrammeProgress
import com.example.edulearn.data.network.ProgrammeSummary
import com.example.edulearn.data.network.StudentSummary
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EduViewModel(application: Application, ) : AndroidViewModel(application) {

    companion object

    private lateinit var api: ApiService
    private val _deviceId = MutableStateFlow<String?>(null)
    private val _studentProfile = MutableStateFlow<StudentProfile?>(null)
    /**
     * Must be assigned before refreshProgrammeProgress is called without arguments, because its
     * default list reads this; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var _programmes: MutableStateFlow<LoadState<List<ProgrammeSummary>>>

    // program_id → ProgrammeProgress (loaded lazily per-programme)
    private val _programmeProgress = MutableStateFlow<Map<String, ProgrammeProgress>>(emptyMap())
    val programmeProgress: StateFlow<Map<String, ProgrammeProgress>> = _programmeProgress

    // ── Passport ──────────────────────────────────────────────────────

    private val _passport = MutableStateFlow(PassportDto())
    val passport: StateFlow<PassportDto> = _passport
    private val _passportLoading = MutableStateFlow(false)

    // ── Summary ──────────────────────────────────────────────────────
    private val _studentSummary = MutableStateFlow<StudentSummary?>(null)
    val studentSummary: StateFlow<StudentSummary?> = _studentSummary

    // ── Assembly ────────────────────────────────────────────────────
    private val _assembly = MutableStateFlow<AssemblyDto?>(null)

    // Day (epoch) on which the user last dismissed the assembly card.
    private val _assemblyDismissedDay = MutableStateFlow(-1L)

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
        programmeIds: List<String> = dataOrEmpty(_programmes.value).map { it.programme_id },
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
                    Log.w("EduViewModel", "programme-progress fetch failed (${pid}): ${e.message}")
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
                Log.w("EduViewModel", "passport fetch failed: ${e.message}")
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
                Log.w("EduViewModel", "assembly fetch failed: ${e.message}")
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
        viewModelScope.launch(Dispatchers.IO) { persistAssemblyDismissal(app, day, this@EduViewModel) }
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
                Log.w("EduViewModel", "summary fetch failed: ${e.message}")
            }
        }
    }

}
