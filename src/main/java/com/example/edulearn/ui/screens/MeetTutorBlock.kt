package com.example.edulearn.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.example.edulearn.data.FacultyMember
import com.example.edulearn.data.network.Lesson
import com.example.edulearn.ui.viewmodels.EduViewModel

/**
 * Captures meetTutorBlock's arguments so the call can be replayed with only a Composer and
 * change flags. Trailing may be null and is passed on unchanged.
 */
class MeetTutorBlock(
    val lesson: Lesson,
    val name: String,
    val subtitle: String,
    val greeting: String,
    val member: FacultyMember,
    val showBio: Boolean,
    val viewModel: EduViewModel,
    val content: @Composable () -> Unit,
    val onDismiss: () -> Unit,
    val trailing: @Composable (() -> Unit)?,
    val index: Int,
    val count: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments are positional: name, subtitle and greeting share a type, as do index and count, so
     * a swap still compiles.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) = meetTutorBlock(
        lesson,
        name,
        subtitle,
        greeting,
        member,
        showBio,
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
