/*
 * Adapts a Preferences flow into a token flow: each collect call subscribes upstream again and
 * wraps the caller's collector in an AuthTokenCollector.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The stored auth token, if any. */
class AuthTokenFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(AuthTokenCollector(collector))
    }
}
