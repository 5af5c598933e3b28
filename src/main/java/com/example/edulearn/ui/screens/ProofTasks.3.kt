package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.edulearn.ui.theme.FgeColors

private val WarmBg = Color(0xFFFFF3E0)

@Composable
private fun FeedbackCard(passed: Boolean, lines: List<String>, firstName: String) {
    Card(
        Modifier.fillMaxWidth(),
        shape  = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (passed) FgeColors.goodGreen.copy(alpha = 0.12f) else WarmBg
        )
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(
                text     = if (passed) "Passed — well done, $firstName." else "Not quite yet, $firstName — close, though.",
                color    = if (passed) FgeColors.goodGreen else FgeColors.brandDark,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            lines.forEach { line ->
                Spacer(Modifier.height(4.dp))
                Text("• $line", color = Color(0xFF4A5266), fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}

/**
 * For example, "peer_review-notes" becomes "Peer review notes".
 */
private fun prettySection(s: String): String =
    s.trim().replace('_', ' ').replace('-', ' ')
        .let { it.replaceFirstChar { c -> c.uppercase() } }

private fun sectionLooksPresent(section: String, text: String): Boolean {
    // Without a SECTION_CUES entry, the cues are the section name's words longer than two letters,
    // so "intro_to-ai" gives only "intro". If no word survives, the section is never found.
    val cues = SECTION_CUES[section] ?: section.lowercase().split('_', '-', ' ').filter { it.length > 2 }
    // A blank cue would match any text, since every string contains the empty string.
    return cues.any { it.isNotBlank() && text.lowercase().contains(it) }
}

/**
 * Tokens with no letter or digit, such as a lone dash, are not words. Blank text counts 0.
 */
private fun wordCount(text: String): Int =
    text.trim().split(Regex("\\s+")).count { w -> w.any { it.isLetterOrDigit() } }

/** Counts sentences (split on . ? ! or newline) with at least six letters, all of them capitals. */
private fun allCapsSentenceCount(text: String): Int =
    text.split(Regex("[.!?\\n]+")).count { s ->
        val letters = s.filter { it.isLetter() }
        // Six letters at least, so short acronyms such as "OK" are not counted.
        letters.length >= 6 && letters == letters.uppercase()
    }
