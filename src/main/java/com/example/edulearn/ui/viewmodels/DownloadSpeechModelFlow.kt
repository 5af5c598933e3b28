/*
 * Downloads the speech model and reports progress through the view model's speech model state; a
 * null result from the download means success.
 */
package com.example.edulearn.ui.viewmodels

import android.app.Application
import com.example.edulearn.services.ModelDownloader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadSpeechModelFlow(
    app: Application,
    model: EduViewModel,
) {
    // Each progress callback replaces the state with Downloading(pct).
    val err = ModelDownloader.download(app) { pct ->
        model._speechModel.value = EduViewModel.SpeechModelState.Downloading(pct)
    }
    if (err == null) {
        model._speechModel.value = EduViewModel.SpeechModelState.Hidden
        model.logEvent("speech_model_downloaded", emptyMap())
        // The recognizer is prepared on the main dispatcher only after a successful download.
        withContext(Dispatchers.Main) {
            prepareSyllableRecognizer(model)
        }
    } else {
        model._speechModel.value = EduViewModel.SpeechModelState.Failed(err)
    }
}
