/*
 * Stores that a tutor was met, then logs a tutor_met event with its id; a failure in either step
 * is swallowed instead of reaching the caller.
 */
package com.example.edulearn.ui.viewmodels

import android.app.Application
import com.example.edulearn.data.StudentProfileStore

internal suspend fun EduViewModel.saveTutorMet(app: Application, id: String) {
    runCatching {
        StudentProfileStore.markTutorMet(app, id)
    }
    // Logged even when storing the flag failed.
    runCatching {
        logEvent("tutor_met", mapOf("tutorId" to id))
    }
}
