/*
 * Exposes one preferences DataStore file, student_prefs, on any Context through the
 * preferencesDataStore delegate, visible only within this module.
 */
package com.example.edulearn.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.studentDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "student_prefs",
)
