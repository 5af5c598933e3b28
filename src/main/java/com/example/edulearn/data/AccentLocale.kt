package com.example.edulearn.data

import java.util.Locale

object AccentLocale {

    private val ENGLISH_ACCENT_COUNTRIES = setOf("NG", "KE", "TZ", "ZA", "IN", "GB", "US", "AU", "IE")

    /** Country code to display name pairs offered to the learner. */
    val COUNTRIES: List<Pair<String, String>> = listOf(
        "NG" to "Nigeria",
        "GH" to "Ghana",
        "KE" to "Kenya",
        "ZA" to "South Africa",
        "TZ" to "Tanzania",
        "IN" to "India",
        "GB" to "United Kingdom",
        "US" to "United States",
        "BR" to "Brazil",
        "XX" to "Somewhere else"
    )

    /**
     * Maps a base curriculum [teachingLocale] + learner [country] to a regional locale.
     * Only English lessons get a regional tag (e.g. en-NG), and only for known accent
     * countries; every other locale is returned unchanged.
     */
    fun teachingLocaleFor(teachingLocale: Locale, country: String?): Locale {
        // Only English has regional variants here, so every other language returns early.
        if (teachingLocale.language != "en") return teachingLocale
        // Trimming and upper-casing let " ng " match NG; Locale.ROOT keeps the case mapping
        // independent of the device language.
        val c = country?.trim()?.uppercase(Locale.ROOT).orEmpty()
        // GH, BR and XX are offered in COUNTRIES but are not accent countries, so they keep the
        // base locale.
        if (c !in ENGLISH_ACCENT_COUNTRIES) return teachingLocale
        return Locale("en", c)
    }

    fun displayName(code: String?): String =
        COUNTRIES.firstOrNull { it.first == code }?.second ?: "Not set"
}
