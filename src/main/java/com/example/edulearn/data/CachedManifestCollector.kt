/*
 * Turns each preferences snapshot into the stored pack manifest JSON string and forwards it
 * downstream.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class CachedManifestCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when no manifest has been cached.
        downstream.emit(value[StudentProfileStore.PACK_MANIFEST])
    }
}
