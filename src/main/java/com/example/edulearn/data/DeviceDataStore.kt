package com.example.edulearn.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Renaming "device_prefs" loses the stored device ID. Only one DataStore may be active per file
 * name in a process.
 */
internal val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "device_prefs"
)
