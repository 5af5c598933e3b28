/*
 * Turns a Preferences flow into a flow of StudentProfile or null; every collect subscribes
 * upstream again through an ObserveStudentProfileCollector.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveStudentProfileFlow(private val upstream: Flow<Preferences>) : Flow<StudentProfile?> {
    override suspend fun collect(collector: FlowCollector<StudentProfile?>) {
        upstream.collect(ObserveStudentProfileCollector(collector))
    }
}
