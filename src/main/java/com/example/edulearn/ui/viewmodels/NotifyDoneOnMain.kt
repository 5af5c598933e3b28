/*
 * Runs onDone on the main dispatcher and suspends until it finishes.
 */
package com.example.edulearn.ui.viewmodels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun notifyDoneOnMain(onDone: () -> Unit) =
    withContext(Dispatchers.Main) { onDone() }
