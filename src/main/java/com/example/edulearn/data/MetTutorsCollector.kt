/*
 * Passes the met-tutor id set from each Preferences snapshot to a wrapped collector, emitting an
 * empty set when nothing is stored.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MetTutorsCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                collector.emit(value[StudentProfileStore.MET_TUTORS] ?: emptySet())
            }
        }
