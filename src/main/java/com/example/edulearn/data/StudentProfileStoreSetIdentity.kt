package com.example.edulearn.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Required fields are overwritten on every call; only the first name is trimmed.
 */
internal fun applyIdentity(
    prefs: MutablePreferences,
    studentId: String,
    firstName: String,
    ageBand: AgeBand,
    languageCodes: List<String>,
    now: Long,
    cleanEmail: String?,
    cleanLegal: String?,
) {
    prefs[StudentProfileStore.STUDENT_ID] = studentId
    prefs[StudentProfileStore.FIRST_NAME] = firstName.trim()
    prefs[StudentProfileStore.AGE_BAND] = ageBand.code
    // Stored comma-joined, so ["en", "fr"] becomes "en,fr".
    prefs[StudentProfileStore.LANGUAGE_CODES] = languageCodes.joinToString(",")
    // First-time setup stamps the enrolment date;
    // re-running setup must not reset it.
    if (prefs[StudentProfileStore.ENROLMENT_DATE] == null) {
        prefs[StudentProfileStore.ENROLMENT_DATE] = now
    }
    // Optional details — stored when provided,
    // never cleared when absent.
    cleanEmail?.let { prefs[StudentProfileStore.EMAIL] = it }
    cleanLegal?.let { prefs[StudentProfileStore.LEGAL_NAME] = it }
}
