/*
 * Records the assembly dismissal for the given day, then logs it; a failure in either step is
 * ignored.
 */
package com.example.edulearn.ui.viewmodels

import android.app.Application
import com.example.edulearn.data.StudentProfileStore

internal suspend fun dismissAssemblyFlow(app: Application, day: Long, model: EduViewModel) {
    runCatching { StudentProfileStore.dismissAssemblyForDay(app, day) }
    runCatching { model.logEvent("assembly_dismissed", emptyMap()) }
}
