package com.example.edulearn.ui.viewmodels

import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.BilingualText
import com.example.edulearn.data.Translator
import com.example.edulearn.services.SpeechMode
import com.example.edulearn.services.TutorVoice
import kotlinx.coroutines.launch

/**
 * Speak text with a specific tutor voice [speaker] in the given [mode].
 * Text is translated to [lang] first unless it is English, empty or spoken
 * for pronunciation.
 */
fun EduViewModel.speakAsTutor(mode: SpeechMode, lang: String?, text: String, speaker: TutorVoice, queue: Boolean = false) {
    viewModelScope.launch {
        // In Teaching mode a non-English target speaks bilingual text segment
        // by segment: English segments as written in the voice's own locale,
        // the other segments translated and spoken in the current locale.
        val isNonEnglishTarget = !lang.isNullOrEmpty() && lang != "en"
        // Segment-by-segment speech needs all three: Teaching mode, a non-English target, and text
        // carrying bilingual markers.
        if (mode == SpeechMode.TEACHING && isNonEnglishTarget
            && BilingualText.hasMarkers(text)) {
            val segments = BilingualText.parse(text)
            val englishLocale = speaker.locale
            segments.forEachIndexed { idx, seg ->
                val spokenText = if (seg.isTargetEnglish) seg.text
                    else Translator.translate(seg.text, lang.orEmpty())
                val segLocale = if (seg.isTargetEnglish) englishLocale else currentLocale
                ttsManager?.speakSegmentAs(spokenText, speaker, segLocale,
                    idx == 0 && !queue)
            }
            // Returning here keeps the whole text from being spoken a second time.
            return@launch
        }

        // Pronunciation text is spoken as written and never translated.
        val spokenText = if (mode == SpeechMode.PRONUNCIATION || lang == "en" || lang.isNullOrEmpty()) text
            else Translator.translate(text, lang)
        ttsManager?.speakAs(spokenText, speaker, queue, mode)
    }
}
