package com.example.edulearn.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.example.edulearn.data.network.Activity

/**
 * Captures activityListBlock's arguments so the call can be replayed with only a Composer and
 * change flags. Subtitle may be null and is passed on unchanged.
 */
class ActivityListBlock(
    val title: String,
    val items: List<Activity>,
    val subtitle: String?,
    val onFirst: (String) -> Unit,
    val onSecond: (String) -> Unit,
    val onThird: () -> Unit,
    val onFourth: (String) -> Unit,
    val onFifth: (String) -> Unit,
    val content: @Composable () -> Unit,
    val onSixth: (String) -> Unit,
    val onSeventh: (String) -> Unit,
    val first: Int,
    val second: Int,
    val third: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Six callbacks share the type (String) -> Unit, and first, second and third are all Int.
     * Reordering any of them still compiles but misroutes values.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) = activityListBlock(
        title,
        items,
        subtitle,
        onFirst,
        onSecond,
        onThird,
        onFourth,
        onFifth,
        content,
        onSixth,
        onSeventh,
        first,
        second,
        third,
        composer,
        changed,
    )
}
