package com.example.edulearn.ui.screens

import androidx.compose.runtime.Composer
import com.example.edulearn.data.network.NextLessonDto

/**
 * Captures completionSummaryBlock's arguments so the call can be replayed with only a Composer and
 * change flags. Next may be null and is passed on unchanged.
 */
class CompletionSummaryBlock(
    val title: String,
    val subtitle: String,
    val position: Int,
    val total: Int,
    val score: String,
    val onOpen: () -> Unit,
    val onPlay: (String) -> Unit,
    val onClose: () -> Unit,
    val isDone: Boolean,
    val next: NextLessonDto?,
    val onNext: (NextLessonDto) -> Unit,
    val first: Int,
    val second: Int,
    val third: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Title, subtitle and score are all String, and five Ints and two () -> Unit callbacks repeat
     * too. A swap compiles but misroutes values.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) = completionSummaryBlock(
        title,
        subtitle,
        position,
        total,
        score,
        onOpen,
        onPlay,
        onClose,
        isDone,
        next,
        onNext,
        first,
        second,
        third,
        composer,
        changed,
    )
}
