/*
 * Presents the stored country as a Flow by mapping each preferences emission through
 * CountryCollector.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CountryFlow(
    private val source: Flow<Preferences>
) : Flow<String?> {
    /**
     * Runs only while the caller collects, and each collector gets its own adapter.
     */
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect(CountryCollector(collector))
}
