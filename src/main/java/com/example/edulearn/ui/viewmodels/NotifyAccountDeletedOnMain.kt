/*
 * Switches to the main dispatcher to run onDone, suspending until it returns.
 */
package com.example.edulearn.ui.viewmodels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun notifyAccountDeletedOnMain(onDone: () -> Unit) =
    withContext(Dispatchers.Main) { onDone() }
