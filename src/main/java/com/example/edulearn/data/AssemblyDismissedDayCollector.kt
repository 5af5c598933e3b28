/*
 * Maps each Preferences snapshot to the stored assembly-dismissed day for a wrapped collector,
 * substituting -1 when the key is absent.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AssemblyDismissedDayCollector(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                collector.emit(value[StudentProfileStore.ASSEMBLY_DISMISSED_DAY] ?: -1L)
            }
        }
