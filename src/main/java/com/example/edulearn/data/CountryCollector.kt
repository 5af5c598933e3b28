/*
 * Maps each preferences snapshot to the stored country value and forwards it downstream.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class CountryCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Null is forwarded when no country is stored.
        downstream.emit(value[StudentProfileStore.COUNTRY])
    }
}
