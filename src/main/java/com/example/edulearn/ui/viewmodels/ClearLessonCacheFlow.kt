/*
 * Clears cached packs from disk, then runs onDone on the main dispatcher.
 */
package com.example.edulearn.ui.viewmodels

import android.app.Application
import com.example.edulearn.data.PackRepository

internal suspend fun clearLessonCacheFlow(
    app: Application,
    onDone: () -> Unit,
) {
    runCatching { PackRepository.clearDisk(app) }
    notifyDoneOnMain(onDone)
}
