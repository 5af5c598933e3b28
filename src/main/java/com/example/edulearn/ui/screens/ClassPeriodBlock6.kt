package com.example.edulearn.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.example.edulearn.data.FacultyMember
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.ui.viewmodels.EduViewModel

/**
 * Captures classPeriodBlock6's arguments so the call can be replayed with only a Composer and
 * change flags. Trailing may be null and is passed on unchanged.
 */
class ClassPeriodBlock6(
    val lesson: Lesson,
    val text1: String,
    val text2: String,
    val text3: String,
    val member: FacultyMember,
    val flag: Boolean,
    val viewModel: EduViewModel,
    val content: @Composable () -> Unit,
    val onDismiss: () -> Unit,
    val trailing: @Composable (() -> Unit)?,
    val index: Int,
    val count: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments are positional: text1 to text3 share a type, as do index and count, so a swap
     * still compiles.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) = classPeriodBlock6(
        lesson,
        text1,
        text2,
        text3,
        member,
        flag,
        viewModel,
        content,
        onDismiss,
        trailing,
        index,
        count,
        composer,
        changed,
    )
}
