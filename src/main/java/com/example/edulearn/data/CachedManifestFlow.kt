/*
 * Exposes the cached pack manifest as a Flow by passing the preferences flow through
 * CachedManifestCollector.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CachedManifestFlow(
    private val source: Flow<Preferences>
) : Flow<String?> {
    /**
     * Each collect call starts a new collection of the source with its own adapter.
     */
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect(CachedManifestCollector(collector))
}
