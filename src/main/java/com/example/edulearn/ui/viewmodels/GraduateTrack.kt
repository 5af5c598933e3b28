/*
 * Records that a student finished a track: adds the track to the alumni list, reloads the profile
 * into view-model state, logs an event, then asks the server for a certificate. Without a profile,
 * only the local steps run.
 */
package com.example.edulearn.ui.viewmodels

import android.app.Application
import android.util.Log

import com.example.edulearn.data.StudentProfile
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.network.CertificateIssueRequest

import java.time.Year

internal suspend fun EduViewModel.graduate(
    profile: StudentProfile?,
    app: Application,
    track: String
) {
    // Each step is best-effort; a failure does not stop the next one.
    try { StudentProfileStore.addAlumniTrack(app, track) } catch (_: Throwable) {}
    try { _studentProfile.value = StudentProfileStore.get(app) } catch (_: Throwable) {}
    try { logEvent("track_graduated", mapOf("track" to track, "studentId" to (profile?.studentId ?: "?"))) } catch (_: Throwable) {}
    profile ?: return
    try {
        // Mastery is the loaded summary's accuracy, or null when no summary has been loaded yet.
        val acc = _studentSummary.value?.accuracy
        val resp = api.issueCertificate(
            CertificateIssueRequest(
                studentId = profile.studentId,
                firstName = profile.firstName,
                trackName = track,
                ageBand = profile.ageBand.code,
                classYear = Year.now().value,
                mastery = acc
            )
        )
        // A non-success or empty reply leaves any earlier certificate in place; network errors are
        // only logged below.
        if (resp.status == "success" && resp.data != null) {
            _certificate.value = resp.data
        }
    } catch (e: Throwable) {
        Log.w("EduViewModel", "certificate issue failed (offline?): ${e.message}")
    }
}
