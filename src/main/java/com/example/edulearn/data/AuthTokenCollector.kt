/*
 * Forwards the auth token from each Preferences snapshot to a wrapped collector.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AuthTokenCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
            override suspend fun emit(value: Preferences) {
                // A missing token is emitted as null rather than replaced by a default.
                collector.emit(value[StudentProfileStore.AUTH_TOKEN])
            }
        }
