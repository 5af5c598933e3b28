package com.example.edulearn.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.edulearn.data.network.ActivityItem
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.ui.viewmodels.EduViewModel
import kotlin.math.ceil

private fun readScored(scored: MutableState<Map<String, Boolean>>): Map<String, Boolean> = scored.value

private fun writeScored(scored: MutableState<Map<String, Boolean>>, value: Map<String, Boolean>) {
    scored.value = value
}

private fun readPassed(passed: MutableState<Boolean>): Boolean = passed.value

private fun writePassed(passed: MutableState<Boolean>, value: Boolean) {
    passed.value = value
}

/** "Check" submission: score every item, store the results, and record a pass once enough items pass. */
private fun checkStructuredAnswers(
    items: List<ActivityItem>,
    threshold: Double,
    speakTutor: (String) -> Unit,
    passLine: String,
    viewModel: EduViewModel,
    lesson: Lesson,
    ids: List<String>,
    answers: SnapshotStateMap<String, String>,
    scored: MutableState<Map<String, Boolean>>,
    passed: MutableState<Boolean>,
) {
    // ids must hold at least items.size entries, matched by position; a repeated id keeps only its
    // last result.
    val map = items.mapIndexed { i, it ->
        val key = ids[i]
        val passedItem = if (isChoiceItem(it)) choicePasses(answers[key], it)
        else freeShortPasses(answers[key] ?: "", it.accepts, it.accepts_keywords)
        key to passedItem
    }.toMap()
    // Results are stored even when the check fails.
    writeScored(scored, map)
    val passCount = map.values.count { it }
    // Rounds up, so 5 items at threshold 0.6 need 3 passes and 0.5 needs 3 as well; a failed check
    // leaves passed as it was.
    val needed = ceil(items.size * threshold).toInt()
    if (items.isNotEmpty() && passCount >= needed) {
        writePassed(passed, true)
        speakTutor(passLine)
        viewModel.recordProofTaskPass(lesson, null, null)
    } else if (items.isEmpty()) {
        // nothing to score -> treat as passed
        writePassed(passed, true)
        speakTutor(passLine)
        viewModel.recordProofTaskPass(lesson, null, null)
    }
}
