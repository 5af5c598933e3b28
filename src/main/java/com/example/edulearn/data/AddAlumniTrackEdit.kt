package com.example.edulearn.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * A missing key is treated as an empty set before the track is added.
 */
internal fun addAlumniTrackEdit(track: String): suspend (MutablePreferences) -> Unit = {
    // Add to the set (set semantics: re-add is a no-op).
    val current = it[StudentProfileStore.ALUMNI_TRACKS] ?: emptySet()
    it[StudentProfileStore.ALUMNI_TRACKS] = current + track
}
