package com.example.edulearn.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites the previous day, so only the latest dismissal is kept.
 */
internal fun dismissAssemblyForDayEdit(epochDay: Long): suspend (MutablePreferences) -> Unit = {
    // Records the epoch-day on which the assembly card was dismissed.
    it[StudentProfileStore.ASSEMBLY_DISMISSED_DAY] = epochDay
}
