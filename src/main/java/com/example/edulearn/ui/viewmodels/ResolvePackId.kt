/*
 * Yields the programme's first non-blank track id, or null when there is none or the request
 * throws.
 */
package com.example.edulearn.ui.viewmodels

internal suspend fun EduViewModel.resolvePackId(programmeId: String): String? =
    runCatching {
        api.getProgramme(programmeId).data?.track_ids?.firstOrNull { it.isNotBlank() }
    }.getOrNull()
