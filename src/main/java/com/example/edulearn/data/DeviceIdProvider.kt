package com.example.edulearn.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Generates a stable random UUID per app install and persists it in a tiny
 * preferences DataStore.
 */
object DeviceIdProvider {

    /**
     * Renaming this key orphans the stored ID, so a new one would be issued.
     */
    private val DEVICE_ID_KEY: Preferences.Key<String> = stringPreferencesKey("device_id")

    suspend fun getOrCreate(context: Context): String {
        val existing = context.deviceDataStore.data
            .map { prefs -> prefs[DEVICE_ID_KEY] }
            .first()
        // Once stored, the same ID is returned on every later call. A new one is made only when
        // the key is absent.
        if (existing != null) return existing

        var fresh = UUID.randomUUID().toString()
        // Read again inside the edit: DataStore runs edits one at a time, so a call that lost the
        // race to the first ID takes the stored one.
        context.deviceDataStore.edit { prefs -> fresh = prefs[DEVICE_ID_KEY] ?: fresh.also { prefs[DEVICE_ID_KEY] = it } }
        return fresh
    }
}
