package com.example.edulearn.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.edulearn.data.network.ActivityItem
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.ui.viewmodels.EduViewModel
import kotlin.math.max

private fun readText(text: MutableState<String>): String = text.value

private fun writeText(text: MutableState<String>, value: String) { text.value = value }

private fun readFeedback(feedback: MutableState<List<String>>): List<String> = feedback.value

private fun writeFeedback(feedback: MutableState<List<String>>, list: List<String>) { feedback.value = list }

private fun readPassed(passed: MutableState<Boolean>): Boolean = passed.value

private fun writePassed(passed: MutableState<Boolean>, value: Boolean) { passed.value = value }

private fun updateSectionCheck(
    checks: SnapshotStateMap<String, Boolean>,
    section: String,
    passed: MutableState<Boolean>,
    it: Boolean
) {
    // Once the task has passed, tick boxes no longer change.
    if (!readPassed(passed)) {
        checks[section] = it
    }
}

private fun reviewWriting(
    words: Int,
    minWords: Int,
    maxWords: Int?,
    noAllCaps: Boolean,
    sections: List<*>,
    allChecked: Boolean,
    speakTutor: (String) -> Unit,
    passLine: String,
    viewModel: EduViewModel,
    lesson: Lesson,
    textState: MutableState<String>,
    passedState: MutableState<Boolean>,
    feedbackState: MutableState<List<String>>
) {
    val issues = mutableListOf<String>()
    if (words < minWords) {
        issues.add("Write a bit more — aim for at least $minWords words.")
    }
    if (maxWords != null && words > maxWords) {
        issues.add("That's longer than needed — trim it under $maxWords words.")
    }
    if (noAllCaps && allCapsSentenceCount(readText(textState)) > 0) {
        issues.add("Use normal sentence case — whole sentences in CAPITALS read as shouting.")
    }
    // Ticks are only required when the task has sections.
    if (sections.isNotEmpty() && !allChecked) {
        issues.add("Tick each part once you've put it in.")
    }
    if (issues.isEmpty()) {
        writePassed(passedState, true)
        writeFeedback(feedbackState, listOf("Saved to your Skills Passport. You can reuse this — it's yours."))
        speakTutor(passLine)
        viewModel.recordProofTaskPass(lesson, lesson.title, readText(textState).trim())
    } else {
        writeFeedback(feedbackState, issues)
    }
}

private fun isChoiceItem(it: ActivityItem): Boolean {
    val opts = it.options
    return (opts != null && opts.isNotEmpty()) || it.kind == "choice" || it.kind == "mcq"
}

// Passes on a loose match with any accepted answer, otherwise on enough keyword hits.
private fun freeShortPasses(answer: String, accepts: List<String>?, keywords: List<String>?): Boolean {
    val a = answer.trim().lowercase()
    if (a.isBlank()) return false
    if (accepts != null && accepts.isNotEmpty()) {
        if (accepts.any { t ->
                val x = t.trim().lowercase()
                // Blank entries are skipped because contains("") is always true; the two-way
                // contains also lets a fragment of an accepted answer pass.
                x.isNotEmpty() && (a == x || a.contains(x) || x.contains(a))
            }
        ) return true
    }
    if (keywords != null && keywords.isNotEmpty()) {
        val hits = keywords.count { k ->
            val x = k.trim().lowercase()
            x.isNotEmpty() && a.contains(x)
        }
        // Needs a third of the keywords, rounded down, but at least one: 7 keywords need 2 hits, 2
        // keywords need 1.
        return hits >= max(1, keywords.size / 3)
    }
    // With no accepted answers and no keywords, any non-blank answer passes; with accepted answers
    // but no match or keywords, it fails.
    return accepts == null || accepts.isEmpty()
}

private fun choicePasses(selected: String?, item: ActivityItem): Boolean {
    if (selected == null) return false
    // Case-insensitive; correct is tried before correct_any, and null fields are skipped.
    item.correct?.let { if (selected.equals(it, true)) return true }
    item.correct_any?.let { if (it.any { c -> c.equals(selected, true) }) return true }
    return false
}
