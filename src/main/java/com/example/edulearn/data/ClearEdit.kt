/*
 * Builds an edit that deletes every stored preference key when applied.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearEdit(): suspend (MutablePreferences) -> Unit = { it.clear() }
