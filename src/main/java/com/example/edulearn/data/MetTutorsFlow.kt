package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The ids of tutors the student has already met; empty if none are stored.
 */
class MetTutorsFlow(private val upstream: Flow<Preferences>) : Flow<Set<String>> {
    /**
     * Emits one set per upstream preferences snapshot, with no filtering or deduplication.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(MetTutorsCollector(collector))
    }
}
