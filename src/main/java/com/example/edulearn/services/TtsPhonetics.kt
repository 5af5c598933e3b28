/*
 * Turns text for speech by splitting it into maximal runs of letters and single non-letter
 * characters. Each run of exactly two uppercase letters that is a table key is replaced with its
 * lowercase respelling, and everything else is copied unchanged. The table is built once, when the
 * object is first used, and both expand and phoneticHint read it; phoneticHint trims and
 * uppercases its input first.
 */
package com.example.edulearn.services

/**
 * Rewrites two-letter uppercase consonant-vowel tokens into spoken respellings before
 * synthesis; all other text passes through unchanged.
 */
object TtsPhonetics {

    /** Respellings for every consonant-vowel syllable. */
    private val SYLLABLE_RESPELLING: Map<String, String> = buildMap {
        // Eighteen consonants times five vowels give ninety keys, each written consonant first,
        // such as "BA".
        val consonants = listOf(
            'B', 'P', 'M', 'T', 'D', 'N', 'K', 'G', 'S', 'F', 'L', 'R', 'H', 'W', 'J', 'V', 'Y', 'Z',
        )
        val vowels = listOf('A', 'E', 'I', 'O', 'U')
        // A letter added to these lists without a matching branch in respellSyllable gets the
        // generic fallback respelling.
        for (c in consonants) for (v in vowels) {
            put("$c$v", respellSyllable(c, v))
        }
    }

    /**
     * For example, "BA ba BAT XA." becomes "bah ba BAT XA.", because "ba" is not all uppercase,
     * "BAT" has three letters and "XA" is not a key.
     */
    fun expand(text: String): String {
        if (text.isEmpty()) return text
        // Respellings can be longer than their two-letter keys, so some headroom is reserved, and
        // the builder grows past it when needed.
        val out = StringBuilder(text.length + 8)
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            if (ch.isLetter()) {
                val start = i
                // The run ends at the first non-letter, so digits and punctuation split tokens:
                // "BA1" yields the token "BA" and then "1".
                while (i < text.length && text[i].isLetter()) i++
                val token = text.substring(start, i)
                out.append(respellToken(token))
            } else {
                out.append(ch)
                i++
            }
        }
        return out.toString()
    }

    private fun respellToken(token: String): String = when (token.length) {
        2 -> {
            val upper = token.all { it.isUpperCase() }
            // Lowercase or mixed-case pairs, and uppercase pairs missing from the table, are
            // returned as they came.
            if (upper) SYLLABLE_RESPELLING[token] ?: token else token
        }
        else -> token
    }

    /** Returns a short spoken respelling hint for the UI, or null if none is defined. */
    fun phoneticHint(token: String): String? {
        // Trimming and uppercasing make " ba " look up "BA" and return "bah"; any length other
        // than two after trimming gives null.
        val key = token.trim().uppercase()
        return when (key.length) {
            2 -> SYLLABLE_RESPELLING[key]
            else -> null
        }
    }

    /**
     * Keys reach here only from the table build, as an uppercase consonant and vowel, and every
     * result is lowercase.
     */
    private fun respellSyllable(c: Char, v: Char): String = when (c to v) {
        'B' to 'A' -> "bah"
        'B' to 'E' -> "bir"
        'B' to 'I' -> "bee"
        'B' to 'O' -> "bore"
        'B' to 'U' -> "boo"

        'P' to 'A' -> "pah"
        'P' to 'E' -> "pir"
        'P' to 'I' -> "pea"
        'P' to 'O' -> "pour"
        'P' to 'U' -> "poo"

        'M' to 'A' -> "mah"
        'M' to 'E' -> "mir"
        'M' to 'I' -> "mee"
        'M' to 'O' -> "more"
        'M' to 'U' -> "moo"

        'T' to 'A' -> "tah"
        'T' to 'E' -> "tir"
        'T' to 'I' -> "tee"
        'T' to 'O' -> "tore"
        'T' to 'U' -> "too"

        'D' to 'A' -> "dah"
        'D' to 'E' -> "dir"
        'D' to 'I' -> "dee"
        'D' to 'O' -> "door"
        'D' to 'U' -> "do"

        'N' to 'A' -> "nah"
        'N' to 'E' -> "nir"
        'N' to 'I' -> "knee"
        'N' to 'O' -> "nor"
        'N' to 'U' -> "new"

        'K' to 'A' -> "kah"
        'K' to 'E' -> "kir"
        'K' to 'I' -> "key"
        'K' to 'O' -> "core"
        'K' to 'U' -> "coo"

        'G' to 'A' -> "gah"
        'G' to 'E' -> "gir"
        'G' to 'I' -> "ghee"
        'G' to 'O' -> "gore"
        'G' to 'U' -> "goo"

        'S' to 'A' -> "sah"
        'S' to 'E' -> "sir"
        'S' to 'I' -> "see"
        'S' to 'O' -> "sore"
        'S' to 'U' -> "sue"

        'F' to 'A' -> "fah"
        'F' to 'E' -> "fir"
        'F' to 'I' -> "fee"
        'F' to 'O' -> "for"
        'F' to 'U' -> "foo"

        'L' to 'A' -> "lah"
        'L' to 'E' -> "lir"
        'L' to 'I' -> "lee"
        'L' to 'O' -> "lore"
        'L' to 'U' -> "loo"

        'R' to 'A' -> "rah"
        'R' to 'E' -> "rir"
        'R' to 'I' -> "ree"
        'R' to 'O' -> "roar"
        'R' to 'U' -> "roo"

        'H' to 'A' -> "hah"
        'H' to 'E' -> "her"
        'H' to 'I' -> "he"
        'H' to 'O' -> "hor"
        'H' to 'U' -> "who"

        'W' to 'A' -> "wah"
        'W' to 'E' -> "wir"
        'W' to 'I' -> "we"
        'W' to 'O' -> "wore"
        'W' to 'U' -> "woo"

        'J' to 'A' -> "jah"
        'J' to 'E' -> "jir"
        'J' to 'I' -> "jee"
        'J' to 'O' -> "jor"
        'J' to 'U' -> "jew"

        'V' to 'A' -> "vah"
        'V' to 'E' -> "vir"
        'V' to 'I' -> "vee"
        'V' to 'O' -> "vor"
        'V' to 'U' -> "voo"

        'Y' to 'A' -> "yah"
        'Y' to 'E' -> "yir"
        'Y' to 'I' -> "yee"
        'Y' to 'O' -> "yore"
        'Y' to 'U' -> "you"

        'Z' to 'A' -> "zah"
        'Z' to 'E' -> "zir"
        'Z' to 'I' -> "zee"
        'Z' to 'O' -> "zor"
        'Z' to 'U' -> "zoo"

        else -> "${c.lowercaseChar()}ah"
    }
}
