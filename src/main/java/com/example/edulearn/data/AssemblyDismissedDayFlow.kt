package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Day of the last dismissed assembly; -1 if none is stored. */
class AssemblyDismissedDayFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    /**
     * Emits for every upstream snapshot, even when the stored day has not changed.
     */
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(AssemblyDismissedDayCollector(collector))
    }
}
