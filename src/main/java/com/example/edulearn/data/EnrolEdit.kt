/*
 * Builds one edit that writes a full enrolment record. Required fields are always overwritten, and
 * optional ones are either set or removed, so stale optional values from an earlier enrolment are
 * not left behind. Language codes are stored as one comma-joined string, so ["en","fr"] becomes
 * "en,fr".
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun enrolEdit(
    id: String,
    firstName: String,
    ageBand: AgeBand,
    languageCodes: List<String>,
    pinHash: String?,
    now: Long,
    teachingLanguageCode: String?,
    cleanEmail: String?,
    cleanLegal: String?
): suspend (MutablePreferences) -> Unit = {
    it[StudentProfileStore.STUDENT_ID] = id
    it[StudentProfileStore.FIRST_NAME] = firstName.trim()
    it[StudentProfileStore.AGE_BAND] = ageBand.code
    it[StudentProfileStore.LANGUAGE_CODES] = languageCodes.joinToString(",")
    if (pinHash != null) it[StudentProfileStore.PARENT_PIN_HASH] = pinHash
    else it.remove(StudentProfileStore.PARENT_PIN_HASH)
    it[StudentProfileStore.ENROLMENT_DATE] = now
    // Optional fields: stored when provided, removed otherwise.
    if (!teachingLanguageCode.isNullOrBlank()) {
        // Blank codes such as "  " count as absent and remove the key.
        it[StudentProfileStore.TEACHING_LANGUAGE_CODE] = teachingLanguageCode
    } else {
        it.remove(StudentProfileStore.TEACHING_LANGUAGE_CODE)
    }
    if (cleanEmail != null) it[StudentProfileStore.EMAIL] = cleanEmail
    else it.remove(StudentProfileStore.EMAIL)
    if (cleanLegal != null) it[StudentProfileStore.LEGAL_NAME] = cleanLegal
    else it.remove(StudentProfileStore.LEGAL_NAME)
}
