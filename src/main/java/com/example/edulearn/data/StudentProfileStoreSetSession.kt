/*
 * Saves or clears the auth token together with its expiry in one preferences edit.
 */
package com.example.edulearn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applySession(
    prefs: MutablePreferences,
    token: String?,
    expiresAt: Long,
) {
    // A null or blank token removes both keys, and expiresAt is ignored.
    if (token.isNullOrBlank()) {
        prefs.remove(StudentProfileStore.AUTH_TOKEN)
        prefs.remove(StudentProfileStore.AUTH_EXPIRES_AT)
    } else {
        prefs[StudentProfileStore.AUTH_TOKEN] = token
        prefs[StudentProfileStore.AUTH_EXPIRES_AT] = expiresAt
    }
}
