package com.example.edulearn.data

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Splits a translated string back into runs of English (the foreign term) and
 * non-English (the translated text).
 *
 * English terms are marked with [en]…[/en]. Anything inside the markers is
 * treated as English; everything else is the target language.
 *
 * Tags are case-insensitive ([en]→[/en]); an unclosed [en] is ignored (its text
 * stays target). Empty groups and blank runs are dropped.
 */
object BilingualText {

    data class Segment(val text: String, val isTargetEnglish: Boolean)

    private val MARKER_REGEX =
        Regex("\\[en\\](.*?)\\[/en\\]", RegexOption.IGNORE_CASE)

    /** True if the string contains [en]…[/en] markers. */
    fun hasMarkers(text: String): Boolean = MARKER_REGEX.containsMatchIn(text)

    fun parse(text: String): List<Segment> {
        if (text.isEmpty()) return emptyList()
        /**
         * With no markers, the whole string comes back as a single target segment, even if it is
         * blank.
         */
        if (!hasMarkers(text)) return listOf(Segment(text, isTargetEnglish = false))

        val out = ArrayList<Segment>()
        var cursor = 0
        MARKER_REGEX.findAll(text).forEach { m ->
            if (m.range.first > cursor) {
                val before = text.substring(cursor, m.range.first)
                if (before.isNotBlank()) out.add(Segment(before, isTargetEnglish = false))
            }
            val inside = m.groupValues[1]
            if (inside.isNotBlank()) out.add(Segment(inside, isTargetEnglish = true))
            // range.last is inclusive, so +1 moves past the closing tag. For example, "Hi
            // [en]cat[/en]!" gives "Hi ", then "cat" as English, then "!".
            cursor = m.range.last + 1
        }
        if (cursor < text.length) {
            val tail = text.substring(cursor)
            if (tail.isNotBlank()) out.add(Segment(tail, isTargetEnglish = false))
        }
        return out
    }
}
