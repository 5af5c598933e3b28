/*
 * Scores free-text assignments from 0 to 5 using a word count and case-insensitive substring
 * matching of required keywords, returning fixed pass and retry lines with the score. The share of
 * keywords found chooses both the score band and the feedback sentence.
 */
package com.example.edulearn.data

import java.util.Locale

/**
 * Grades a typed assignment by word count and by how many of the
 * required keywords appear in the text.
 */
object AssignmentGrader {

    data class Result(
        /** 0..5; 3 or more passes. */
        val score: Int,
        val passed: Boolean,
        val missingKeywords: List<String>,
        val feedbackLine: String,
        val passLine: String,
        val retryLine: String
    )

    fun grade(text: String, minWords: Int, requiredKeywords: List<String>): Result {
        /**
         * Words are split on runs of whitespace; filtering blanks drops the empty token left by
         * leading whitespace, so empty text counts as 0 words.
         */
        val words = text.split(Regex("\\s+")).filter { it.isNotBlank() }.size
        val lower = text.lowercase()
        /**
         * This is a substring match, so a keyword inside a longer word also counts.
         */
        val matched = requiredKeywords.count { kw ->
            lower.contains(kw.lowercase())
        }
        val missing = requiredKeywords.filter { kw ->
            !lower.contains(kw.lowercase())
        }
        val kwRatio = if (requiredKeywords.isEmpty()) 1.0
                      else (matched.toDouble() / requiredKeywords.size)

        val score = when {
            words < minWords -> 0
            requiredKeywords.isEmpty() -> 5
            // Example: 3 of 4 keywords gives 0.75 and a score of 4; 2 of 4 gives 0.5, a score of 3
            // and a pass. Falling under the word minimum overrides everything with 0.
            kwRatio >= 0.95 -> 5
            kwRatio >= 0.75 -> 4
            kwRatio >= 0.50 -> 3
            kwRatio >= 0.25 -> 2
            else -> 1
        }
        // A score of 3 out of 5 or better passes.
        val passed = score >= 3

        val feedback = when {
            words < minWords -> "You're under the word minimum. Add more detail."
            passed -> "Solid work — you covered the key ideas this assignment was asking for."
            kwRatio >= 0.5 ->
                "Halfway there — your answer is on-topic but missed a few key ideas."
            else ->
                "On-topic but light on the specific ideas the brief asked for. Revisit the brief and try again."
        }

        return Result(
            score = score,
            passed = passed,
            missingKeywords = missing,
            feedbackLine = feedback,
            passLine = "Filed to your Skills Passport.",
            retryLine = "Read the brief once more, then revise."
        )
    }
}
