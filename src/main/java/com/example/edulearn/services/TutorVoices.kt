/*
 * Holds fixed tutor voice profiles, each with a locale, gender, pitch and speech rate, and
 * resolves a stored tutor id to one of them, falling back to a private narrator profile.
 */
package com.example.edulearn.services

import java.util.Locale

object TutorVoices {
    val MR_DIEGO = TutorVoice(
        "mr_diego", "Mr Diego", Locale("en", "US"), Gender.MALE, pitch = 0.84f, rate = 0.92f,
    )

    val AUNTY_PRIYA = TutorVoice(
        "aunty_priya", "Aunty Priya", Locale("en", "IN"), Gender.FEMALE, pitch = 1.12f, rate = 0.93f,
    )

    val PRINCIPAL_OLUBUNMI = TutorVoice(
        "principal_olubunmi", "Principal Dr Olubunmi", Locale("en", "NG"), Gender.FEMALE,
        pitch = 0.92f, rate = 0.88f,
    )

    val MS_HARTLEY = TutorVoice(
        "ms_hartley", "Ms Hartley", Locale("en", "GB"), Gender.FEMALE, pitch = 1.06f, rate = 1.0f,
    )

    /**
     * This profile's id is "digital_coach" rather than a name-based id, and forId matches on that
     * string.
     */
    val MS_MEI_CHEN = TutorVoice(
        "digital_coach", "Ms Mei Chen", Locale("en", "US"), Gender.FEMALE, pitch = 1.0f, rate = 0.98f,
    )

    private val NARRATOR = TutorVoice(
        "narrator", "Narrator", Locale.US, Gender.FEMALE, pitch = 1.0f, rate = 1.0f,
    )

    /**
     * Null or unmatched ids, including letter-case variants, return the narrator at neutral pitch
     * and rate.
     */
    fun forId(id: String?): TutorVoice = when (id) {
        "mr_diego" -> MR_DIEGO
        "aunty_priya" -> AUNTY_PRIYA
        "principal_olubunmi" -> PRINCIPAL_OLUBUNMI
        "ms_hartley" -> MS_HARTLEY
        "digital_coach" -> MS_MEI_CHEN
        else -> NARRATOR
    }
}
