package com.example.edulearn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyCountry(prefs: MutablePreferences, code: String?) {
    // A blank code or "XX" clears the stored country.
    if (code.isNullOrBlank() || code == "XX") {
        prefs.remove(StudentProfileStore.COUNTRY)
    } else {
        // Stored in upper case, so "fr" and "FR" save the same value.
        prefs[StudentProfileStore.COUNTRY] = code.uppercase()
    }
}
