package com.example.edulearn.ui.viewmodels

internal fun prepareSpeechRecognizer(model: EduViewModel) {
    // Does nothing when no syllable recognizer exists.
    model.syllableRecognizer?.prepare()
}
