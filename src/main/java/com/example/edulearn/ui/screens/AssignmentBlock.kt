package com.example.edulearn.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.example.edulearn.data.network.Activity

/**
 * Captures assignmentBlock's arguments so the call can be replayed with only a Composer and
 * change flags. Label and description are both String, so their order is fixed.
 */
class AssignmentBlock(
    val activity: Activity,
    val label: String,
    val description: String,
    val onSelect: (Activity) -> Unit,
    val content: @Composable () -> Unit,
    val index: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) = assignmentBlock(
        activity,
        label,
        description,
        onSelect,
        content,
        index,
        composer,
        changed,
    )
}
