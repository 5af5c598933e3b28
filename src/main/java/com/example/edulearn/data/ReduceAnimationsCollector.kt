/*
 * Reads the reduce-animations flag from each Preferences snapshot and forwards it to a wrapped
 * collector, using false when unset.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ReduceAnimationsCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                collector.emit(value[StudentProfileStore.REDUCE_ANIMATIONS] ?: false)
            }
        }
