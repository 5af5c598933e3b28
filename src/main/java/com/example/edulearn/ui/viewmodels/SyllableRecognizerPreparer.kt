/*
 * Prepares the view model's syllable recognizer, doing nothing when it is null.
 */
package com.example.edulearn.ui.viewmodels

internal fun prepareSyllableRecognizer(model: EduViewModel) {
    model.syllableRecognizer?.prepare()
}
