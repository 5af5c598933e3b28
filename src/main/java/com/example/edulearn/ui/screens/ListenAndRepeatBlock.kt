package com.example.edulearn.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.example.edulearn.data.network.Activity
import com.example.edulearn.ui.viewmodels.EduViewModel

/**
 * Captures listenAndRepeatBlock's arguments so the call can be replayed with only a Composer and
 * change flags. ViewModel goes between onSelect and content. Label and description share a type,
 * so their order is fixed.
 */
class ListenAndRepeatBlock(
    val activity: Activity,
    val label: String,
    val description: String,
    val onSelect: (Activity) -> Unit,
    val viewModel: EduViewModel,
    val content: @Composable () -> Unit,
    val index: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) = listenAndRepeatBlock(
        activity,
        label,
        description,
        onSelect,
        viewModel,
        content,
        index,
        composer,
        changed,
    )
}
