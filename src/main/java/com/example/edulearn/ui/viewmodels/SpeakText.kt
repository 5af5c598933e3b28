package com.example.edulearn.ui.viewmodels

import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.Translator
import kotlinx.coroutines.launch

/**
 * Speak arbitrary text. Translates to [lang] first when it isn't English.
 */
fun EduViewModel.speakText(lang: String?, text: String) {
    viewModelScope.launch {
        // English or an empty language code speaks the text unchanged; any other code is
        // translated first.
        val spoken = if (lang == "en" || lang.isNullOrEmpty()) text
            else Translator.translate(text, lang)
        ttsManager?.speak(spoken)
    }
}
