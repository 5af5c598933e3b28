package com.example.edulearn.ui.viewmodels

import com.example.edulearn.data.StudentProfile

/**
 * Applies the profile's teaching language and language codes as the
 * teaching locale, then calls [onApplied].
 */
internal fun applyCountryLocale(
    model: EduViewModel,
    profile: StudentProfile?,
    onApplied: () -> Unit
) {
    val code = profile?.teachingLanguageCode
    val languageCodes = profile?.languageCodes ?: emptyList()
    // A null profile passes a null code and an empty list of codes.
    model.applyTeachingLocale(code, languageCodes)
    onApplied()
}
