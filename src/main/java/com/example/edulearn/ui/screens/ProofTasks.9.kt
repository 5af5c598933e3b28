package com.example.edulearn.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.ui.viewmodels.EduViewModel

// Top-level proof-task helpers: the checks that decide whether a filled-in artifact passes,
// the value resolution they rely on, and the small feedback and state accessors.
private fun feedbackOf(fb: MutableState<List<String>>): List<String> = fb.value
private fun setFeedback(fb: MutableState<List<String>>, v: List<String>) { fb.value = v }
private fun passedOf(p: MutableState<Boolean>): Boolean = p.value
private fun setPassed(p: MutableState<Boolean>, v: Boolean) { p.value = v }
// Turns a constraint token into a number: a literal, a total over all fields,
// a field's item count, or the first number found in a field.
private fun resolveToken(fields: List<String>, values: SnapshotStateMap<String, String>, token: String): Double? {
    val t = token.trim()
    t.toDoubleOrNull()?.let { return it }
    when {
        t == "total_words" ->
            return fields.sumOf { wordCount(values[it].orEmpty()) }.toDouble()
        t == "total_lines" ->
            return fields.sumOf { nonBlankLineCount(values[it].orEmpty()) }.toDouble()
        // The suffix reading wins when the stripped name is a field. Otherwise the full token
        // falls through to the plain field lookup.
        t.endsWith("_items") || t.endsWith("_count") -> {
            val base = t.removeSuffix("_items").removeSuffix("_count")
            if (base in fields) return nonBlankLineCount(values[base].orEmpty()).toDouble()
        }
    }
    if (t in fields) return firstNumberIn(values[t].orEmpty())
    return null
}
private fun constraintFailure(fields: List<String>, values: SnapshotStateMap<String, String>, c: String): String? {
    // Anything that is not a single "left op right" comparison is skipped. Two-character operators
    // come first in the alternation so "<=" is not split into "<".
    val m = Regex("^\\s*(\\S+)\\s*(<=|>=|==|<|>)\\s*(\\S+)\\s*$").find(c) ?: return null
    val (aTok, op, bTok) = m.destructured
    // A token that resolves to nothing skips the constraint instead of failing it.
    val a = resolveToken(fields, values, aTok) ?: return null   // can't evaluate -> don't block
    val b = resolveToken(fields, values, bTok) ?: return null
    val ok = when (op) { "<" -> a < b; "<=" -> a <= b; ">" -> a > b; ">=" -> a >= b; "==" -> a == b; else -> true }
    if (ok) return null
    val aName = if (aTok in fields) prettySection(aTok) else aTok.replace('_', ' ')
    val bName = if (bTok in fields) prettySection(bTok) else bTok
    return "$aName should be ${opWord(op)} $bName."
}
private fun onFieldChanged(values: SnapshotStateMap<String, String>, field: String, lockedRef: MutableState<Boolean>, v: String) {
    if (!lockedRef.value) values[field] = v
}
private fun checkProof(
    fields: List<String>,
    constraints: List<String>,
    speakTutor: (String) -> Unit,
    passLineSpoken: String,
    viewModel: EduViewModel,
    lesson: Lesson,
    values: SnapshotStateMap<String, String>,
    lockedRef: MutableState<Boolean>,
    feedbackRef: MutableState<List<String>>
) {
    val io = mutableListOf<String>()
    // Constraints are checked only after every field is filled, so early feedback lists just the
    // blanks.
    val blanks = fields.filter { (values[it].orEmpty()).isBlank() }
    if (blanks.isNotEmpty()) io += "Fill in: ${blanks.joinToString(", ") { prettySection(it) }}."
    if (blanks.isEmpty()) {
        constraints.forEach { c -> constraintFailure(fields, values, c)?.let { io += it } }
    }
    if (io.isEmpty()) {
        // This flag also makes onFieldChanged ignore further edits.
        setPassed(lockedRef, true)
        setFeedback(feedbackRef, listOf("Saved to your Skills Passport — this is yours to use and improve."))
        speakTutor(passLineSpoken)
        // Each section is its uppercased title, a newline, then the trimmed text. Sections are
        // joined by blank lines.
        val artifact = fields.joinToString("\n\n") { "${prettySection(it).uppercase()}\n${values[it].orEmpty().trim()}" }
        viewModel.recordProofTaskPass(lesson, lesson.title, artifact)
    } else {
        setFeedback(feedbackRef, io)
    }
}
