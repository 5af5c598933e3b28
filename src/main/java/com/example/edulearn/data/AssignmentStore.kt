/*
 * Persists assignment submissions as one JSON array string in private SharedPreferences, rewriting
 * the whole array on each save. save reads the current list through loadAll, replaces any entry
 * with the given id, and writes the result back in the background; lookup also goes through
 * loadAll and returns only passing submissions.
 */
package com.example.edulearn.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tiny SharedPreferences-backed store of submitted assignments,
 * kept as a JSON array.
 */
object AssignmentStore {
    private const val PREFS = "fge_assignments"
    private const val KEY = "submissions"

    data class Submission(
        val assignmentId: String,
        val tutorLabel: String,
        val text: String,
        val score: Int,
        val passed: Boolean,
        val submittedAtEpochSec: Long
    )

    fun save(context: Context, id: String, submission: Submission) {
        val all = loadAll(context).toMutableList()
        all.removeAll { it.assignmentId == id }  // last submission wins
        all.add(submission)
        val arr = JSONArray()
        all.forEach { s ->
            arr.put(JSONObject().apply {
                put("assignmentId", s.assignmentId)
                put("tutorLabel", s.tutorLabel)
                put("text", s.text)
                put("score", s.score)
                put("passed", s.passed)
                put("submittedAtEpochSec", s.submittedAtEpochSec)
            })
        }
        /**
         * apply() writes to disk in the background, but the in-memory prefs update at once, so a
         * following loadAll sees the new array.
         */
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, arr.toString()).apply()
    }

    fun loadAll(context: Context): List<Submission> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // The opt getters fill missing fields with an empty string, 0 or false rather than
                // throwing.
                Submission(
                    assignmentId = o.optString("assignmentId"),
                    tutorLabel = o.optString("tutorLabel"),
                    text = o.optString("text"),
                    score = o.optInt("score"),
                    passed = o.optBoolean("passed"),
                    submittedAtEpochSec = o.optLong("submittedAtEpochSec")
                )
            }
        } catch (_: Throwable) {
            // Any parse failure, such as a corrupt stored string, yields an empty list, and the
            // next save then overwrites the stored array.
            emptyList()
        }
    }

    fun lookup(context: Context, id: String): Submission? =
        loadAll(context).firstOrNull { it.assignmentId == id && it.passed }
}
