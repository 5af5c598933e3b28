package com.example.edulearn.ui.viewmodels

import android.app.Application

import com.example.edulearn.data.PackRepository
import com.example.edulearn.data.StudentProfileStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyTeachingLanguage(
    app: Application,
    normalised: String?,
    model: EduViewModel,
    onApplied: () -> Unit
) {
    // Persist first (await), clear the cached packs, then notify on the Main thread.
    runCatching { StudentProfileStore.setTeachingLanguage(app, normalised) }
    // Each step is caught on its own, so packs are cleared even if the save failed.
    runCatching { PackRepository.clearDisk(app) }
    // Only the language code is logged; "en" is logged when the language
    // was reset to the default.
    runCatching {
        model.logEvent("teaching_language_changed", mapOf("code" to (normalised ?: "en")))
    }
    // This runs even when every step above failed.
    withContext(Dispatchers.Main) {
        onApplied()
    }
}
