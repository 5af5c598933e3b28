/*
 * Exposes the reduce-animations flag as a cold Flow<Boolean>; each collection subscribes to the
 * upstream preferences through a new ReduceAnimationsCollector.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether animations should be reduced. Defaults to false. */
class ReduceAnimationsFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ReduceAnimationsCollector(collector))
    }
}
