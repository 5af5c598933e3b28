package com.example.edulearn.data

/**
 * Local course-gate state for one course. Drives lock/unlock decisions
 * for its lessons.
 */
data class CourseGateState(
    val course: String,
    val tracks: List<String> = emptyList(),
    val currentIdx: Int = 0,
    val done: Map<String, Int> = emptyMap(),
    val mode: String = CourseGateState.LINEAR,
    val requiredCount: Int? = null,
) {
    /**
     * Any mode string other than MODULAR, including unknown values, gates like LINEAR.
     */
    val isModular get() = mode == MODULAR

    /**
     * Reason a lesson must be locked, or null if it's unlocked.
     */
    fun lockedReason(packId: String, order: Int): String? {
        // Packs not in tracks are never locked.
        val idx = tracks.indexOf(packId)
        if (idx < 0) return null
        // whole-stage lock, unless the path is modular (any stage is open)
        if (!isModular && idx > currentIdx) return LOCKED_STAGE
        // cannot skip ahead of the next un-done lesson, in any mode
        val doneInPack = done[packId] ?: 0
        // Only the next lesson is open, and completed lessons stay open. With done = 2, order 3 is
        // open and order 4 is locked.
        if (order > doneInPack + 1) return NO_SKIPPING
        return null
    }

    companion object {
        const val LINEAR = "linear"
        const val MODULAR = "modular"
        const val NO_SKIPPING =
            "You cannot skip ahead — finish the earlier lessons first."
        const val LOCKED_STAGE =
            "This stage is locked — finish the earlier stages first."
    }
}
