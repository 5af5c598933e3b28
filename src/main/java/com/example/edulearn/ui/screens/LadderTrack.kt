package com.example.edulearn.ui.screens

import com.example.edulearn.data.network.PackSummary
import kotlin.ranges.coerceIn

// One rung on a pathway ladder.
data class LadderTrack(
    val packId: String,
    val order: Int,
    val state: LadderState,
    /** How many items the learner has finished. */
    val done: Int,
    /** Total items; 0 when unknown. */
    val total: Int,
    val pack: PackSummary?,
) {
    /** 1-based order to resume at. */
    val resumeOrder: Int get() = (done + 1).coerceIn(1, if (total > 0) total else Int.MAX_VALUE)
}
