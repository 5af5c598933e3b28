/*
 * Adds one tutor id to the stored met-tutors set, starting from an empty set when none exists.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.MutablePreferences

internal class MarkTutorMetEdit(private val id: String) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Adding an id that is already present leaves the set unchanged.
        prefs[StudentProfileStore.MET_TUTORS] = (prefs[StudentProfileStore.MET_TUTORS] ?: emptySet()) + id
    }
}
