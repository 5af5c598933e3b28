package com.example.edulearn.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites any previously cached manifest; the string is stored as given.
 */
internal fun cacheManifestEdit(json: String): suspend (MutablePreferences) -> Unit = {
    // Stores the encoded pack manifest as JSON.
    it[StudentProfileStore.PACK_MANIFEST] = json
}
