package com.example.edulearn.data

import java.util.Locale

/**
 * One supported language, described as data.
 */
data class LanguageOption(
    val code: String,
    /** Name in English. */
    val englishName: String,
    /** Name in the language itself. */
    val nativeName: String,
    val region: Region,
    /** BCP-47 language tag used to build the teaching [Locale]. */
    val ttsTag: String,
    val supportTier: SupportTier,
    /** A small visual cue for wayfinding. */
    val flag: String = "🌐",
    /** True for right-to-left scripts. */
    val isRtl: Boolean = false
) {
    /** The [Locale] built from [ttsTag]. */
    fun teachingLocale(): Locale = Locale.forLanguageTag(ttsTag)
}
