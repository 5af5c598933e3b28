/*
 * Three learner age bands with short codes; fromCode returns null for null or unmatched codes,
 * matched case-sensitively.
 */
package com.example.edulearn.data

enum class AgeBand(
    val code: String,
    val labelEn: String
) {
    JUNIOR_SCHOOL("JS", "Junior School"),
    JUNIOR_SECONDARY("JR", "Junior Secondary"),
    ADULT("AD", "Adult Learner");

    companion object {
        fun fromCode(code: String?): AgeBand? = entries.find { it.code == code }
    }
}
