/*
 * Sets the reduce-animations flag in a preferences edit, replacing any earlier value.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyReduceAnimations(prefs: MutablePreferences, value: Boolean) {
    prefs[StudentProfileStore.REDUCE_ANIMATIONS] = value
}
