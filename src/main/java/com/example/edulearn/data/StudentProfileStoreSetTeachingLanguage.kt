/*
 * Stores the teaching language code unchanged, or removes the key when the code is null or blank.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyTeachingLanguage(prefs: MutablePreferences, code: String?) {
    if (code.isNullOrBlank()) {
        prefs.remove(StudentProfileStore.TEACHING_LANGUAGE_CODE)
    } else {
        prefs[StudentProfileStore.TEACHING_LANGUAGE_CODE] = code
    }
}
