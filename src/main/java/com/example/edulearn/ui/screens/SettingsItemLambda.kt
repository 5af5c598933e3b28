package com.example.edulearn.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds every SettingsItem argument so the composable can be re-invoked with only a Composer and
 * an int flag; the held values stay fixed for this instance.
 */
private class SettingsItemLambda(
    private val icon: ImageVector,
    private val title: String,
    private val subtitle: String,
    private val checked: Boolean,
    private val value: Long,
    private val onClick: () -> Unit,
    private val value1: Int,
    private val value2: Int
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        p1: Int
    ) {
        SettingsItem(icon, title, subtitle, checked, value, onClick, value1, value2, composer, p1)
    }
}
