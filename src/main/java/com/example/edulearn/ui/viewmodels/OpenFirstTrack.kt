package com.example.edulearn.ui.viewmodels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Open the first learning track inside a programme.
 *
 * Resolves the programme → its first non-blank track id, then looks up
 * that track's completion count. Hands `(packId, nextLessonNumber)` to
 * the caller so it can navigate directly to the next lesson.
 *
 * If the programme or its track list can't be resolved, the caller
 * gets `(null, 1)`.
 */
internal suspend fun EduViewModel.openFirstTrack(
    programmeId: String,
    onResolved: (packId: String?, nextLessonNumber: Int) -> Unit,
) {
    // The lookup runs on the IO dispatcher, but onResolved is called back on the caller's context.
    val packId = withContext(Dispatchers.IO) { resolvePackId(programmeId) }
    if (packId == null) {
        // No track found — start at lesson 1.
        onResolved(null, 1)
        return
    }

    // Completion count from the course gate's per-pack `done` map,
    // falling back to the summary's active tracks, else 0.
    val done = _courseGate.value?.done?.get(packId)
        ?: _studentSummary.value?.activeTracks
            ?.firstOrNull { it.packId == packId }
            ?.lessonsCompleted
        ?: 0
    // The next lesson is one past the completed count, so 3 done gives lesson 4 and none recorded
    // gives 1.
    onResolved(packId, done + 1)
}
