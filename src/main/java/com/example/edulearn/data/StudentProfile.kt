package com.example.edulearn.data

/**
 * An enrolled student.
 */
data class StudentProfile(
    val studentId: String,
    val firstName: String,
    val ageBand: AgeBand,
    /** Languages the learner has opted into. */
    val languageCodes: List<String>,
    val parentPinHash: String?,
    val enrolmentDateEpochSec: Long,
    /**
     * Exam tracks held by this profile; non-empty exactly when the profile is
     * an alumnus.
     */
    val alumniTracks: List<String> = emptyList(),
    val teachingLanguageCode: String? = null,
    val email: String? = null,
    val legalName: String? = null,
) {
    /**
     * Derived on each read rather than stored, so a copy() that clears alumniTracks also drops
     * alumnus status.
     */
    val isAlumnus: Boolean get() = alumniTracks.isNotEmpty()
}
