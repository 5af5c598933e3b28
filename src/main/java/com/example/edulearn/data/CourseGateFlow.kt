/*
 * Presents the course gate value as a Flow by routing the preferences flow through
 * CourseGateCollector.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CourseGateFlow(
    private val source: Flow<Preferences>
) : Flow<String?> {
    /**
     * Every collect call starts a fresh collection of the source.
     */
    override suspend fun collect(collector: FlowCollector<String?>) =
        source.collect(CourseGateCollector(collector))
}
