package com.example.edulearn.services

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Tutor speech through TtsManager as the view model creates it, on Robolectric's TextToSpeech. */
@RunWith(AndroidJUnit4::class)
class TtsManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun voice(name: String, tag: String, quality: Int = Voice.QUALITY_NORMAL) =
        Voice(name, Locale.forLanguageTag(tag), quality, Voice.LATENCY_NORMAL, false, emptySet())

    private fun engine(): ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun tutorLineSpokenWithTutorsVoiceAndRespellings() {
        listOf("en-IN", "fr-FR").forEach { ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(it)) }
        ShadowTextToSpeech.addVoice(voice("en-in-female-1", "en-IN"))
        ShadowTextToSpeech.addVoice(voice("en-in-male-1", "en-IN", Voice.QUALITY_VERY_HIGH))
        ShadowTextToSpeech.addVoice(voice("en-us-female-1", "en-US", Voice.QUALITY_VERY_HIGH))
        ShadowTextToSpeech.addVoice(voice("fr-fr-x-abc-local", "fr-FR"))
        val tts = TtsManager(app)
        val speaking = mutableListOf<Boolean>()
        tts.onSpeakingChanged = { speaking += it }
        engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        tts.setDialect(Locale.forLanguageTag("en-IN"))

        tts.speakAs("Say BA, then BAT.", TutorVoices.AUNTY_PRIYA)
        idle()
        assertEquals("Say bah, then BAT.", engine().lastSpokenText)
        // A female tutor gets the female voice of her own accent.
        assertEquals("en-in-female-1", engine().currentVoice.name)
        // Lit while the utterance plays, off when the engine reports it done.
        assertEquals(listOf(true, true, false), speaking)

        // A French dialect speaks with the French voice, never an English-accent fallback.
        tts.setDialect(Locale.FRANCE)
        tts.speakAs("Bonjour", TutorVoices.AUNTY_PRIYA)
        assertEquals("fr-fr-x-abc-local", engine().currentVoice.name)
    }

    @Test
    fun missingLanguageReportedOnceTheEngineHasStarted() {
        val tts = TtsManager(app)
        val missing = mutableListOf<Locale>()
        val messages = mutableListOf<String>()
        tts.onMissingLanguageData = { missing += it }
        tts.onMessage = { messages += it }
        val yoruba = Locale("yo", "NG")

        // Chosen before onInit: only stored, and speech is refused until the engine is up.
        tts.setDialect(yoruba)
        tts.speak("Hello")
        idle()
        assertEquals(listOf<Locale>(), missing)
        assertEquals(listOf("Audio system is not ready yet."), messages)
        assertNull(engine().lastSpokenText)

        engine().onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        assertEquals(listOf(yoruba), missing)
        // Speech is still allowed in the engine's fallback language.
        tts.speak("Hello")
        assertEquals("Hello", engine().lastSpokenText)
    }

    @Test
    fun absentAudioAssetFallsBackToSpeech() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val tts = TtsManager(app)
        engine().onInitListener.onInit(TextToSpeech.SUCCESS)

        tts.speakWithAsset(app, "Listen: MA", TutorVoices.MR_DIEGO, "pack1", "en", "lesson1", "intro")
        assertEquals("Listen: mah", engine().lastSpokenText)
    }
}
