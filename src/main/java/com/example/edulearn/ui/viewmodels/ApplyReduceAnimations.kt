/*
 * Stores the reduce-animations preference through the student profile store.
 */
package com.example.edulearn.ui.viewmodels

import android.app.Application

import com.example.edulearn.data.StudentProfileStore

/** Apply the reduce-animations preference. */
internal suspend fun applyReduceAnimations(app: Application, value: Boolean) {
    // Any exception from the store is caught and dropped, so callers never learn of a failed save.
    runCatching {
        StudentProfileStore.setReduceAnimations(app, value)
    }
}
