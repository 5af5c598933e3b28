package com.example.edulearn.ui.viewmodels

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.LoadState
import com.example.edulearn.data.StudentProfile
import com.example.edulearn.data.dataOrEmpty
import com.example.edulearn.data.network.ApiService
import com.example.edulearn.data.network.CertificateDto
import com.example.edulearn.data.network.CertificateIssueRequest
import com.example.edulearn.data.network.PackSummary
import com.example.edulearn.data.network.ProgrammeSummary
import java.time.Year
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class EduViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    val api: ApiService

    private val _deviceId = MutableStateFlow<String?>(null)
    private val _studentProfile = MutableStateFlow<StudentProfile?>(null)

    // Sync
    private val _packManifest = MutableStateFlow<LoadState<List<PackSummary>>>(LoadState.Idle)

    private val _programmes = MutableStateFlow<LoadState<List<ProgrammeSummary>>>(LoadState.Idle)

    // Certificate
    private val _certificate = MutableStateFlow(CertificateDto())

    private val _newDiploma = MutableStateFlow<CertificateDto?>(null)

    // Programme diplomas already issued this session (avoid double-issuing).
    private val issuedProgrammeIds = mutableSetOf<String>()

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
        val readyProgrammes = dataOrEmpty(_programmes.value)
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
            val manifest = dataOrEmpty(_packManifest.value).ifEmpty {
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
                            studentName            = profile.firstName,
                            trackLabel             = title,
                            ageBand                = profile.ageBand.code,
                            academicYear           = Year.now().value,
                            completionOutcome      = summary.accuracy,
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
                    Log.w("EduViewModel", "diploma issue failed (offline / server pre-deploy?): ${t.message}")
                }
            }
        }
    }

}
