package com.example.edulearn.services

/**
 * Fixed syllable → English word table for generous STT matching.
 *
 * The learner is shown a syllable (e.g. "BA") and says a word that
 * sounds like it. Rather than trying to normalize any possible STT output
 * into a syllable, we keep a fixed table of words the learner is
 * expected to say out loud, offer them as grammar phrases, and resolve
 * each result to its canonical syllable via [resolveSyllable].
 *
 * No two syllables share any word in this table, so [resolveSyllable]
 * either returns a single canonical syllable or `null`.
 */
object SttSyllables {

    /**
     * Canonical syllable → word table. Grouped by vowel; the insertion
     * order is also the order of [GRAMMAR_PHRASES].
     */
    val SYLLABLE_TO_WORD: Map<String, String> = linkedMapOf(
        // A
        "BA" to "bar",    "PA" to "par",    "MA" to "ma",     "TA" to "tar",    "DA" to "da",
        "NA" to "nah",    "KA" to "car",    "GA" to "gar",    "SA" to "spa",    "FA" to "far",
        "LA" to "la",     "RA" to "rah",    "HA" to "ha",     "WA" to "wah",    "JA" to "jar",
        "VA" to "vase",   "YA" to "ya",     "ZA" to "czar",
        // E
        "BE" to "burr",   "PE" to "purr",   "ME" to "myrrh",  "TE" to "turn",   "DE" to "dirt",
        "NE" to "nurse",  "KE" to "curve",  "GE" to "gird",   "SE" to "sir",    "FE" to "fir",
        "LE" to "learn",  "RE" to "rear",   "HE" to "her",    "WE" to "whir",   "JE" to "germ",
        "VE" to "verb",   "YE" to "yearn",  "ZE" to "zero",
        // I
        "BI" to "bee",    "PI" to "pea",    "MI" to "me",     "TI" to "tea",    "DI" to "dee",
        "NI" to "knee",   "KI" to "key",    "GI" to "ghee",   "SI" to "sea",    "FI" to "fee",
        "LI" to "lee",    "RI" to "reed",   "HI" to "he",     "WI" to "we",     "JI" to "gee",
        "VI" to "vee",    "YI" to "ye",     "ZI" to "zee",
        // O
        "BO" to "bore",   "PO" to "pour",   "MO" to "more",   "TO" to "tore",   "DO" to "door",
        "NO" to "nor",    "KO" to "core",   "GO" to "gore",   "SO" to "sore",   "FO" to "four",
        "LO" to "lore",   "RO" to "roar",   "HO" to "horn",   "WO" to "war",    "JO" to "jaw",
        "VO" to "vault",  "YO" to "yore",   "ZO" to "zone",
        // U
        "BU" to "boo",    "PU" to "poo",    "MU" to "moo",    "TU" to "two",    "DU" to "do",
        "NU" to "new",    "KU" to "coo",    "GU" to "goo",    "SU" to "sue",    "FU" to "food",
        "LU" to "loo",    "RU" to "rue",    "HU" to "who",    "WU" to "woo",    "JU" to "june",
        "VU" to "voodoo", "YU" to "you",    "ZU" to "zoo",
    )

    /** Word → syllable, indexed for resolveSyllable. Lowercase keys. */
    private val WORD_TO_SYLLABLE: Map<String, String> =
        SYLLABLE_TO_WORD.entries.associate { (k, v) -> v.lowercase() to k }

    /** Grammar phrases: every distinct word of the table. */
    val GRAMMAR_PHRASES: List<String> = SYLLABLE_TO_WORD.values.distinct()

    /** All five syllables of the given syllable's family. */
    fun familyOf(syllable: String): List<String> {
        val n = normalise(syllable)
        // Only the first character counts, so "bar" gives the B family; empty or blank input gives
        // an empty list.
        val c = n.firstOrNull() ?: return emptyList()
        // The consonant is not checked against the table, e.g. "X" gives XA..XU, which
        // familyGrammarPhrases then drops.
        return listOf("${c}A", "${c}E", "${c}I", "${c}O", "${c}U")
    }

    /** Grammar phrases for just this syllable's family. */
    fun familyGrammarPhrases(targetSyllable: String): List<String> =
        familyOf(targetSyllable).mapNotNull { SYLLABLE_TO_WORD[it] }.distinct()

    /**
     * Kotlin's uppercase() is locale-invariant, so " ba" always becomes the key "BA".
     */
    fun normalise(text: String): String = text.trim().uppercase()

    /** True if [text] is a known syllable in the table. */
    fun isSyllable(text: String): Boolean = normalise(text) in SYLLABLE_TO_WORD

    /** The canonical word for [syllable], or null if unknown. */
    fun wordFor(syllable: String): String? = SYLLABLE_TO_WORD[normalise(syllable)]

    /**
     * Resolve a raw STT fragment to a canonical syllable by looking
     * up the whole fragment, then each whitespace-separated token.
     * Returns null if nothing matches exactly — no substring/prefix
     * matching is done.
     */
    fun resolveSyllable(heard: String): String? {
        // Blank input is rejected here, so the split never runs on an empty string.
        if (heard.isBlank()) return null
        // Keys of WORD_TO_SYLLABLE are lowercase; trimming also keeps the split below free of
        // empty leading or trailing tokens.
        val lower = heard.lowercase().trim()
        // Whole-fragment lookup first; every word in the table is one token, so this only hits
        // when the learner said one word.
        WORD_TO_SYLLABLE[lower]?.let { return it }
        // Otherwise the first token in spoken order that is a table word wins, e.g. "the bar"
        // gives "BA". Everyday words such as "we", "he", "me", "do" and "you" are entries too, so
        // filler can resolve first. Punctuation is not stripped, so "bar." matches nothing.
        for (tok in lower.split(Regex("\\s+"))) {
            WORD_TO_SYLLABLE[tok]?.let { return it }
        }
        return null
    }
}
