/*
 * Writes the course gate state into a preferences edit as Gson JSON text, or removes the key when
 * null.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.MutablePreferences
import com.google.gson.Gson

internal fun applyCourseGate(prefs: MutablePreferences, state: CourseGateState?) {
    if (state == null) {
        prefs.remove(StudentProfileStore.COURSE_GATE)
    } else {
        prefs[StudentProfileStore.COURSE_GATE] = Gson().toJson(state)
    }
}
