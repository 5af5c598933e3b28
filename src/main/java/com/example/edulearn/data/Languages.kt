/*
 * Holds a fixed catalog of 54 language options and derives everything else from it. The LIVE and
 * SOON lists are filtered views of that catalog, and byCode looks up one entry by its code.
 * Nothing here is mutable, so the catalog is built once when the object is first used and is only
 * read after that. PRONUNCIATION_LOCALE is separate from the catalog and does not follow the
 * chosen language, so pronunciation uses the same en-GB voice whichever entry a caller picks.
 */
package com.example.edulearn.data

import java.util.Locale

/**
 * Being a Kotlin object, there is a single instance, and its properties are initialised on first
 * access under the JVM's class-initialisation lock. The catalog has 20 LIVE and 34 SOON entries,
 * and every entry uses one of those two tiers, so the two derived lists split the whole catalog
 * with no overlap. Because teachingLanguages and soonLanguages are getters, each read scans all 54
 * entries and builds a fresh list. A caller that reads them repeatedly, for example while
 * rendering a list, should keep one result rather than reading again. An entry given any tier
 * other than LIVE or SOON would appear in neither list.
 */
object Languages {

    /** Neutral English voice used for pronunciation. */
    val PRONUNCIATION_LOCALE: Locale = Locale.forLanguageTag("en-GB")

    /**
     * Order matters: teachingLanguages and soonLanguages keep this order, since filter preserves
     * it, and each entry's SupportTier decides which of the two it lands in. Each code must be
     * unique, because byCode returns the first match. Codes are compared exactly, so "pt" (Brazil)
     * and "pt-PT" are separate entries, and "he" finds nothing because Hebrew is listed under
     * "iw". The fifth argument can differ from the code, e.g. "tl" with "fil-PH" and "no" with
     * "nb-NO". Only the Arabic, Urdu, Hebrew and Persian entries set isRtl; the rest take
     * the parameter's default.
     */
    val all: List<LanguageOption> = listOf(
        LanguageOption("en", "English", "English", Region.EUROPE, "en-GB", SupportTier.LIVE, "🇬🇧"),
        LanguageOption("zh-CN", "Chinese (Mandarin, Simplified)", "简体中文", Region.ASIA, "cmn-CN", SupportTier.LIVE, "🇨🇳"),
        LanguageOption("hi", "Hindi", "हिन्दी", Region.ASIA, "hi-IN", SupportTier.LIVE, "🇮🇳"),
        LanguageOption("es", "Spanish", "Español", Region.AMERICAS, "es-ES", SupportTier.LIVE, "🇪🇸"),
        LanguageOption("ar", "Arabic", "العربية", Region.MIDDLE_EAST, "ar-XA", SupportTier.LIVE, "🌐", isRtl = true),
        LanguageOption("fr", "French", "Français", Region.EUROPE, "fr-FR", SupportTier.LIVE, "🇫🇷"),
        LanguageOption("pt", "Portuguese (Brazil)", "Português brasileiro", Region.AMERICAS, "pt-BR", SupportTier.LIVE, "🇧🇷"),
        LanguageOption("de", "German", "Deutsch", Region.EUROPE, "de-DE", SupportTier.LIVE, "🇩🇪"),
        LanguageOption("ja", "Japanese", "日本語", Region.ASIA, "ja-JP", SupportTier.LIVE, "🇯🇵"),
        LanguageOption("vi", "Vietnamese", "Tiếng Việt", Region.ASIA, "vi-VN", SupportTier.LIVE, "🇻🇳"),
        LanguageOption("ko", "Korean", "한국어", Region.ASIA, "ko-KR", SupportTier.LIVE, "🇰🇷"),
        LanguageOption("tr", "Turkish", "Türkçe", Region.MIDDLE_EAST, "tr-TR", SupportTier.LIVE, "🇹🇷"),
        LanguageOption("id", "Indonesian", "Bahasa Indonesia", Region.ASIA, "id-ID", SupportTier.LIVE, "🇮🇩"),
        LanguageOption("pt-PT", "Portuguese (Portugal)", "Português europeu", Region.EUROPE, "pt-PT", SupportTier.LIVE, "🇵🇹"),
        LanguageOption("bn", "Bengali", "বাংলা", Region.ASIA, "bn-IN", SupportTier.LIVE, "🇧🇩"),
        LanguageOption("sw", "Swahili", "Kiswahili", Region.AFRICA, "sw-KE", SupportTier.LIVE, "🇰🇪"),
        LanguageOption("ur", "Urdu", "اردو", Region.ASIA, "ur-PK", SupportTier.LIVE, "🇵🇰", isRtl = true),
        LanguageOption("tl", "Tagalog (Filipino)", "Tagalog", Region.ASIA, "fil-PH", SupportTier.LIVE, "🇵🇭"),
        LanguageOption("ta", "Tamil", "தமிழ்", Region.ASIA, "ta-IN", SupportTier.LIVE, "🇮🇳"),
        LanguageOption("ms", "Malay", "Bahasa Melayu", Region.ASIA, "ms-MY", SupportTier.LIVE, "🇲🇾"),
        LanguageOption("pcm", "Nigerian Pidgin", "Naija", Region.AFRICA, "en-NG", SupportTier.SOON, "🇳🇬"),
        LanguageOption("ru", "Russian", "Русский", Region.EUROPE, "ru-RU", SupportTier.SOON, "🇷🇺"),
        LanguageOption("th", "Thai", "ไทย", Region.ASIA, "th-TH", SupportTier.SOON, "🇹🇭"),
        LanguageOption("it", "Italian", "Italiano", Region.EUROPE, "it-IT", SupportTier.SOON, "🇮🇹"),
        LanguageOption("pl", "Polish", "Polski", Region.EUROPE, "pl-PL", SupportTier.SOON, "🇵🇱"),
        LanguageOption("nl", "Dutch", "Nederlands", Region.EUROPE, "nl-NL", SupportTier.SOON, "🇳🇱"),
        LanguageOption("uk", "Ukrainian", "Українська", Region.EUROPE, "uk-UA", SupportTier.SOON, "🇺🇦"),
        LanguageOption("ro", "Romanian", "Română", Region.EUROPE, "ro-RO", SupportTier.SOON, "🇷🇴"),
        LanguageOption("cs", "Czech", "Čeština", Region.EUROPE, "cs-CZ", SupportTier.SOON, "🇨🇿"),
        LanguageOption("el", "Greek", "Ελληνικά", Region.EUROPE, "el-GR", SupportTier.SOON, "🇬🇷"),
        LanguageOption("hu", "Hungarian", "Magyar", Region.EUROPE, "hu-HU", SupportTier.SOON, "🇭🇺"),
        LanguageOption("sv", "Swedish", "Svenska", Region.EUROPE, "sv-SE", SupportTier.SOON, "🇸🇪"),
        LanguageOption("no", "Norwegian", "Norsk", Region.EUROPE, "nb-NO", SupportTier.SOON, "🇳🇴"),
        LanguageOption("da", "Danish", "Dansk", Region.EUROPE, "da-DK", SupportTier.SOON, "🇩🇰"),
        LanguageOption("fi", "Finnish", "Suomi", Region.EUROPE, "fi-FI", SupportTier.SOON, "🇫🇮"),
        LanguageOption("sk", "Slovak", "Slovenčina", Region.EUROPE, "sk-SK", SupportTier.SOON, "🇸🇰"),
        LanguageOption("bg", "Bulgarian", "Български", Region.EUROPE, "bg-BG", SupportTier.SOON, "🇧🇬"),
        LanguageOption("ca", "Catalan", "Català", Region.EUROPE, "ca-ES", SupportTier.SOON, "🌐"),
        LanguageOption("iw", "Hebrew", "עברית", Region.MIDDLE_EAST, "iw-IL", SupportTier.SOON, "🇮🇱", isRtl = true),
        LanguageOption("fa", "Persian (Farsi)", "فارسی", Region.MIDDLE_EAST, "fa-IR", SupportTier.SOON, "🇮🇷", isRtl = true),
        LanguageOption("yue", "Cantonese", "粵語", Region.ASIA, "yue-HK", SupportTier.SOON, "🇭🇰"),
        LanguageOption("zh-TW", "Mandarin (Taiwan, Traditional)", "繁體中文", Region.ASIA, "cmn-TW", SupportTier.SOON, "🇹🇼"),
        LanguageOption("pa", "Punjabi", "ਪੰਜਾਬੀ", Region.ASIA, "pa-IN", SupportTier.SOON, "🇮🇳"),
        LanguageOption("te", "Telugu", "తెలుగు", Region.ASIA, "te-IN", SupportTier.SOON, "🇮🇳"),
        LanguageOption("mr", "Marathi", "मराठी", Region.ASIA, "mr-IN", SupportTier.SOON, "🇮🇳"),
        LanguageOption("gu", "Gujarati", "ગુજરાતી", Region.ASIA, "gu-IN", SupportTier.SOON, "🇮🇳"),
        LanguageOption("kn", "Kannada", "ಕನ್ನಡ", Region.ASIA, "kn-IN", SupportTier.SOON, "🇮🇳"),
        LanguageOption("ml", "Malayalam", "മലയാളം", Region.ASIA, "ml-IN", SupportTier.SOON, "🇮🇳"),
        LanguageOption("ne", "Nepali", "नेपाली", Region.ASIA, "ne-NP", SupportTier.SOON, "🇳🇵"),
        LanguageOption("si", "Sinhala", "සිංහල", Region.ASIA, "si-LK", SupportTier.SOON, "🇱🇰"),
        LanguageOption("km", "Khmer", "ខ្មែរ", Region.ASIA, "km-KH", SupportTier.SOON, "🇰🇭"),
        LanguageOption("my", "Burmese", "မြန်မာ", Region.ASIA, "my-MM", SupportTier.SOON, "🇲🇲"),
        LanguageOption("am", "Amharic", "አማርኛ", Region.AFRICA, "am-ET", SupportTier.SOON, "🇪🇹"),
        LanguageOption("af", "Afrikaans", "Afrikaans", Region.AFRICA, "af-ZA", SupportTier.SOON, "🇿🇦"),
    )

    /** Languages in the LIVE tier; recomputed from [all] on each access. */
    val teachingLanguages: List<LanguageOption> get() = all.filter { it.supportTier == SupportTier.LIVE }

    /** Languages in the SOON tier; recomputed from [all] on each access. */
    val soonLanguages: List<LanguageOption> get() = all.filter { it.supportTier == SupportTier.SOON }

    /**
     * If code is null, the safe call returns null at once without scanning. Otherwise it walks all
     * in order and returns the first entry whose code equals the argument, or null if none does.
     * The match is case-sensitive, with no trimming or prefix matching. For example,
     * byCode("pt-PT") gives Portuguese (Portugal), but "PT-PT", " pt" and "zh" all give null; "zh"
     * fails because Chinese is listed only as "zh-CN" and "zh-TW". The fifth constructor argument
     * is never checked, so byCode("fil") and byCode("nb") return null even though those tags
     * appear in the Tagalog and Norwegian entries.
     */
    fun byCode(code: String?): LanguageOption? = code?.let { c -> all.find { it.code == c } }
}
