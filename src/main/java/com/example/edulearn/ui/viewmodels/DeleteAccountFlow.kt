/*
 * Deletes the student on the server when an id is known, logs the event, wipes the stored profile
 * and cached packs, drops the auth token and resets the view model's account state, then runs
 * onDone on the main dispatcher.
 */
package com.example.edulearn.ui.viewmodels

import android.app.Application
import com.example.edulearn.data.PackRepository
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.network.AuthHolder

internal suspend fun deleteAccountFlow(
    model: EduViewModel,
    sid: String?,
    app: Application,
    onDone: () -> Unit,
) {
    // Each step is best-effort; local state is reset even if the server call fails.
    if (sid != null) {
        runCatching { model.api.deleteStudent(sid) }
    }
    // A null id is logged as "?".
    runCatching { model.logEvent("account_deleted", mapOf("studentId" to (sid ?: "?"))) }
    runCatching { StudentProfileStore.clear(app) }
    runCatching { PackRepository.clearDisk(app) }
    AuthHolder.token = null
    model._hasAuthToken.value = false
    model._studentProfile.value = null
    model._studentSummary.value = null
    model._courseGate.value = null
    model._metTutors.value = emptySet()
    model._certificate.value = null
    notifyAccountDeletedOnMain(onDone)
}
