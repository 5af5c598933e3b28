/*
 * Maps each preferences snapshot to the course gate value and forwards it downstream unchanged.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class CourseGateCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields null rather than an error.
        downstream.emit(value[StudentProfileStore.COURSE_GATE])
    }
}
