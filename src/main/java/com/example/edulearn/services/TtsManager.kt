package com.example.edulearn.services

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import com.example.edulearn.data.Languages
import java.util.Locale

/**
 * Wraps one TextToSpeech engine. It is unusable until onInit reports success, and every listener
 * callback from the engine is re-posted to the main looper.
 */
class TtsManager(private val context: Context) : TextToSpeech.OnInitListener {

    private var tts: TextToSpeech? = null
    private var isReady = false
    /** Set by a successful onInit; until then setDialect only stores the locale. */
    private var engineStarted = false
    private var defaultLocale: Locale = Locale.US
    /** Per (tutorId, language tag) cache of the chosen system voice. */
    private val voiceCache = mutableMapOf<String, Voice>()

    var onMissingLanguageData: ((Locale) -> Unit)? = null
    var onLanguageReady: ((Locale) -> Unit)? = null
    var onSpeakingChanged: ((Boolean) -> Unit)? = null
    var onMessage: ((String) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because it is written on the caller's thread and read in progress callbacks, which
     * arrive on the engine's thread.
     */
    @Volatile private var lastUtteranceId: String = ""

    init {
        tts = TextToSpeech(context, this)
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            engineStarted = true
            setDialect(defaultLocale)
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    main.post { onSpeakingChanged?.invoke(true) }
                }
                override fun onDone(utteranceId: String?) = finishIfCurrent(utteranceId)
                override fun onStop(utteranceId: String?, interrupted: Boolean) = finishIfCurrent(utteranceId)
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = finishIfCurrent(utteranceId)
                override fun onError(utteranceId: String?, errorCode: Int) = finishIfCurrent(utteranceId)
            })
        } else {
            Log.e(TAG, "TTS init failed")
            onMessage?.invoke("Audio engine failed to initialize.")
        }
    }

    /**
     * Only the newest utterance may turn the speaking flag off. With queued segments the indicator
     * stays lit until the last one ends, and an older utterance cut off by a flush cannot clear
     * it.
     */
    private fun finishIfCurrent(utteranceId: String?) {
        if (utteranceId == lastUtteranceId) {
            main.post { onSpeakingChanged?.invoke(false) }
        }
    }

    fun setDialect(locale: Locale) {
        // Stored before the engine check, so onInit re-applies a dialect chosen before the
        // engine finished starting.
        defaultLocale = locale
        voiceCache.clear()
        val engine = tts?.takeIf { engineStarted } ?: return
        val result = engine.setLanguage(locale)
        when (result) {
            TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED -> {
                // Ready in both branches, so speech is still allowed after onMissingLanguageData
                // fires.
                isReady = true
                Log.w(TAG, "TTS lacks data for ${locale.toLanguageTag()} (result=$result); firing onMissingLanguageData")
                main.post { onMissingLanguageData?.invoke(locale) }
            }
            else -> {
                isReady = true
                main.post { onLanguageReady?.invoke(locale) }
            }
        }
    }

    /** Plain speak with no tutor personality. */
    fun speak(text: String) = speakAs(text, null, false, SpeechMode.TEACHING)

    /**
     * Plays a pre-generated audio asset for this line if one exists; otherwise falls back
     * to dynamic TTS via [speakAs] so a missing asset is never a silent failure.
     */
    fun speakWithAsset(
        context: Context,
        text: String,
        tutor: TutorVoice?,
        packId: String,
        lang: String,
        lessonId: String,
        stem: String,
        mode: SpeechMode = SpeechMode.TEACHING,
        /** Fires once the asset playback ends. */
        onSpeakingDone: (() -> Unit)? = null
    ) {
        // Stop any in-flight TTS utterance before playing the asset.
        tts?.stop()
        // play returns whether an asset was found and started. The completion lambda may run off
        // the main thread, so it is re-posted.
        val played = AudioAssetPlayer.play(context, packId, lang, lessonId, stem) {
            // Completion of the audio player.
            main.post {
                onSpeakingChanged?.invoke(false)
                onSpeakingDone?.invoke()
            }
        }
        if (played) {
            main.post { onSpeakingChanged?.invoke(true) }     // start; player fires false on done
        } else {
            // Fallback to TTS, which drives onSpeakingChanged itself.
            speakAs(text, tutor, false, mode)
        }
    }

    /**
     * Speaks ONE segment as its own utterance in [locale] and drives onSpeakingChanged.
     * [flush] = false QUEUES the segment behind the current one; [flush] = true (re)starts.
     */
    fun speakSegmentAs(text: String, tutor: TutorVoice?, locale: Locale, flush: Boolean = false) {
        val engine = tts ?: return
        if (!isReady) {
            onMessage?.invoke("Audio system is not ready yet.")
            onSpeakingChanged?.invoke(false)
            return
        }
        // Blank text returns without touching the speaking flag, and no utterance ID is issued.
        if (text.isBlank()) return
        val tutorId = tutor?.tutorId ?: "narrator"
        val utteranceId = "tutor-$tutorId-${System.nanoTime()}"
        lastUtteranceId = utteranceId
        // Invoked directly on the caller's thread, unlike the posted engine callbacks.
        onSpeakingChanged?.invoke(true) // stay lit until the LAST queued segment's onDone
        try {
            if (tutor != null) applyTutor(engine, tutor, locale)
            else {
                // Resets to neutral so a previous tutor's pitch and rate don't carry over to the
                // narrator.
                engine.setPitch(1.0f); engine.setSpeechRate(1.0f)
                engine.setLanguage(locale)
            }

            // SPEECH AUDIT (Log.i): logs the requested locale and the engine's ACTIVE voice.
            val engineVoice = runCatching { engine.voice?.name }.getOrNull() ?: "?"
            Log.i(
                TAG,
                "[TTS-AUDIT] mode=SEGMENT locale=${locale.toLanguageTag()} " +
                    "voice=$engineVoice tutor=$tutorId flush=$flush " +
                    "text=\"${text.take(160).replace("\n", " ")}\""
            )

            // Phonetic expansion; a failure degrades to the raw text.
            val spoken = runCatching { TtsPhonetics.expand(text) }
                .getOrDefault(text)
            // QUEUE back-to-back (TTS's own FIFO) so consecutive segments can't overlap;
            // FLUSH only when asked.
            val queueMode = if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            // A non-SUCCESS result means no progress callbacks will arrive, so the flag must be
            // cleared here.
            val r = engine.speak(spoken, queueMode, null, utteranceId)
            if (r != TextToSpeech.SUCCESS) onSpeakingChanged?.invoke(false)
        } catch (e: Exception) {
            Log.e(TAG, "speakSegmentAs failed; ignoring", e)
            onSpeakingChanged?.invoke(false)
        }
    }

    fun speakAs(text: String, tutor: TutorVoice?, queue: Boolean = false, mode: SpeechMode = SpeechMode.TEACHING) {
        val engine = tts ?: return
        if (!isReady) {
            onMessage?.invoke("Audio system is not ready yet.")
            onSpeakingChanged?.invoke(false)
            return
        }

        // Pick locale based on what we're saying, not the student's dialect.
        val targetLocale = when (mode) {
            // Pronunciation uses a fixed locale, whatever dialect the student picked.
            SpeechMode.PRONUNCIATION -> Languages.PRONUNCIATION_LOCALE
            SpeechMode.TEACHING -> defaultLocale
        }
        val tutorId = tutor?.tutorId ?: "narrator"
        val utteranceId = "tutor-$tutorId-${System.nanoTime()}"
        lastUtteranceId = utteranceId
        onSpeakingChanged?.invoke(true)

        try {
            if (tutor != null) {
                applyTutor(engine, tutor, targetLocale)
            } else {
                engine.setPitch(1.0f)
                engine.setSpeechRate(1.0f)
                engine.setLanguage(targetLocale)
            }

            // SPEECH AUDIT (Log.i) — see speakSegmentAs.
            val engineVoice = runCatching { engine.voice?.name }.getOrNull() ?: "?"
            Log.i(
                TAG,
                "[TTS-AUDIT] mode=$mode locale=${targetLocale.toLanguageTag()} " +
                    "voice=$engineVoice tutor=$tutorId " +
                    "text=\"${text.take(160).replace("\n", " ")}\""
            )

            // Phonetic expansion; a failure degrades to the raw text.
            val spoken = runCatching { TtsPhonetics.expand(text) }
                .getOrDefault(text)
            // Defaults to flushing, unlike speakSegmentAs, whose default queues.
            val queueMode = if (queue) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH
            val r = engine.speak(spoken, queueMode, null, utteranceId)
            if (r != TextToSpeech.SUCCESS) onSpeakingChanged?.invoke(false)
        } catch (e: Exception) {
            Log.e(TAG, "speak failed; ignoring", e)
            onSpeakingChanged?.invoke(false)
        }
    }

    private fun isGoogleTts(engine: TextToSpeech): Boolean {
        return runCatching { engine.defaultEngine == "com.google.android.tts" }.getOrDefault(false)
    }

    /**
     * How sure [personaVoiceConfidence] is that a persona has a voice for a locale.
     */
    enum class VoiceConfidence { CONFIDENT, FALLBACK, UNKNOWN }

    /**
     * Introspects the installed [Voice] catalog via [pickBestVoice]:
     *   - [VoiceConfidence.CONFIDENT]: a voice was picked for the requested locale itself.
     *   - [VoiceConfidence.FALLBACK]: the pick came from another English locale.
     *   - [VoiceConfidence.UNKNOWN]: no/not-ready engine, an empty or unreadable catalog,
     *     or no voice at all.
     */
    fun personaVoiceConfidence(tutorId: String, locale: Locale): VoiceConfidence {
        val engine = tts ?: return VoiceConfidence.UNKNOWN
        if (!isReady) return VoiceConfidence.UNKNOWN
        val tutor = TutorVoices.forId(tutorId)
        val voices = runCatching { engine.voices }.getOrNull() ?: return VoiceConfidence.UNKNOWN
        if (voices.isEmpty()) return VoiceConfidence.UNKNOWN
        // getOrElse returns from personaVoiceConfidence itself, so a thrown pick maps to UNKNOWN.
        val (best, fallbackLocale) = runCatching { pickBestVoice(voices, tutor, locale) }
            .getOrElse { return VoiceConfidence.UNKNOWN }
        return when {
            best == null -> VoiceConfidence.UNKNOWN
            fallbackLocale == null -> VoiceConfidence.CONFIDENT
            else -> VoiceConfidence.FALLBACK
        }
    }

    /**
     * Pitch and rate go first so they hold whichever voice, or setLanguage fallback, is applied
     * after.
     */
    private fun applyTutor(engine: TextToSpeech, tutor: TutorVoice, locale: Locale) {
        // Pitch/rate are universal — apply immediately so the persona's prosody is
        // present on any voice we end up picking (including the setLanguage fallback).
        engine.setPitch(tutor.pitch)
        engine.setSpeechRate(tutor.rate)

        // For example, "tutorA|en-GB". A setDialect call clears every entry.
        val cacheKey = "${tutor.tutorId}|${locale.toLanguageTag()}"
        val cached = voiceCache[cacheKey]
        if (cached != null) {
            runCatching { engine.setVoice(cached) }
                .onFailure { Log.w(TAG, "voice apply failed", it) }
            return
        }

        val voices: Set<Voice> = runCatching { engine.voices }.getOrNull() ?: emptySet()
        val (best, fallbackLocale) = runCatching { pickBestVoice(voices, tutor, locale) }
            .getOrElse { Pair(null, null) }

        if (best != null) {
            // Fallback-locale picks are cached too, so the VOICE-FALLBACK warning logs only on the
            // first pick per key.
            voiceCache[cacheKey] = best
            runCatching { engine.setVoice(best) }
                .onFailure { Log.w(TAG, "voice apply failed", it) }
            if (fallbackLocale != null) {
                Log.w(
                    TAG,
                    "[VOICE-FALLBACK] tutor=${tutor.tutorId} requested=${locale.toLanguageTag()} " +
                        "but no ${tutor.gender}-gender voice; using ${fallbackLocale.toLanguageTag()} " +
                        "same-gender voice instead"
                )
            }
        } else {
            // Reached when the catalog is empty, unreadable, or has no voice in the requested
            // language.
            runCatching { engine.setLanguage(locale) }
                .onFailure { Log.w(TAG, "setLanguage failed", it) }
        }
    }

    /**
     * English fallback locales: the tutor's own locale first, then common English
     * regions, without duplicates.
     */
    private fun englishFallbackLocales(tutor: TutorVoice): List<Locale> {
        val preferred = tutor.locale
        val others = listOf(
            Locale("en", "US"),
            Locale("en", "GB"),
            Locale("en", "IN"),
            Locale("en", "NG")
        )
        // distinctBy keeps the first occurrence, so the tutor's locale stays first. If it is
        // en-US, the list is en-US, en-GB, en-IN, en-NG.
        return (listOf(preferred) + others).distinctBy { it.toLanguageTag() }
    }

    private fun pickBestVoice(
        voices: Collection<Voice>,
        tutor: TutorVoice,
        locale: Locale
    ): Pair<Voice?, Locale?> {
        // 1) STRICT: gender-CONFIRMED voice for the requested locale.
        pickGenderMatched(voices, tutor.gender, locale, requireConfirmed = true)
            ?.let { return Pair(it, null) }

        // 2) WRONG-ACCENT FALLBACK: the first gender-CONFIRMED voice in another English locale,
        // for English requests only.
        if (locale.language == "en") for (fallbackLocale in englishFallbackLocales(tutor)) {
            // Step 1 already tried the requested locale. Tags are compared because Locale
            // instances may differ while naming the same locale.
            if (fallbackLocale.toLanguageTag() == locale.toLanguageTag()) continue
            pickGenderMatched(voices, tutor.gender, fallbackLocale, requireConfirmed = true)
                ?.let { return Pair(it, fallbackLocale) }
        }

        // 3) LOOSE: requested locale, unlabeled voices accepted (no opposite-gender hint).
        pickGenderMatched(voices, tutor.gender, locale, requireConfirmed = false)
            ?.let { return Pair(it, null) }

        // 4) Highest-quality voice in the requested language, any gender.
        val anyInLocale = voices
            .filter { it.locale.language == locale.language }
            .sortedByDescending { it.quality }
            .firstOrNull()
        // May be null when no voice shares the requested language.
        return Pair(anyInLocale, null)
    }

    /**
     * One gender-matched pick among voices for [locale]: same region when any exist,
     * otherwise same language. [requireConfirmed] demands a positive female/male hint
     * ([genderMatchScore] >= 2); otherwise a score of 1 suffices. Ties break by quality,
     * then non-legacy voices, then lower latency.
     */
    private fun pickGenderMatched(
        voices: Collection<Voice>,
        target: Gender,
        locale: Locale,
        requireConfirmed: Boolean
    ): Voice? {
        val sameRegion = voices.filter {
            it.locale.language == locale.language && it.locale.country.equals(locale.country, true)
        }
        val sameLanguage = voices.filter { it.locale.language == locale.language }
        // Region wins only when present. A request for en-AU with only en-US and en-GB installed
        // searches both as the language pool.
        val pool = if (sameRegion.isNotEmpty()) sameRegion else sameLanguage
        if (pool.isEmpty()) return null

        // 2 requires a positive hint for the target gender. 1 also admits unlabeled names, but
        // never opposite-gender ones.
        val minScore = if (requireConfirmed) 2 else 1
        val candidates = pool.filter { genderMatchScore(it, target) >= minScore }
        if (candidates.isEmpty()) return null
        return candidates
            .sortedWith(
                compareByDescending<Voice> { it.quality }
                    .thenByDescending { !(it.features ?: emptySet()).contains("legacySetLanguageVoice") }
                    .thenBy { it.latency }
            )
            .firstOrNull()
    }

    /**
     * 2 = name confirms the target gender, 1 = no opposite-gender hint, 0 = opposite gender.
     */
    private fun genderMatchScore(v: Voice, target: Gender): Int {
        // Locale.ROOT keeps lowercasing independent of the device locale, for example the Turkish
        // dotted and dotless i.
        val name = v.name.lowercase(Locale.ROOT)
        // OEM / TTS naming conventions for gender.
        val femaleHints = listOf(
            "female", "_f_", "-f-", "f00", "f01", "f02", "-gba-", "-gbc-", "-gbe-", "-sfg-",
            "-tpf-", "-ena-", "-enc-", "-eod-", "wavenet-a", "wavenet-c", "wavenet-e",
            "wavenet-f", "wavenet-g"
        )
        val maleHints = listOf(
            "male", "_m_", "-m-", "m00", "m01", "m02", "-gbb-", "-gbd-", "-gbf-", "-iol-",
            "-tpc-", "-tpd-", "-end-", "-enb-", "wavenet-b", "wavenet-d", "wavenet-h",
            "wavenet-i", "wavenet-j"
        )
        val female = femaleHints.any { name.contains(it) }
        // "female" contains "male", so it is taken out before looking for male hints.
        val male = maleHints.any { name.replace("female", "").contains(it) }
        // Branch order matters. A name matching both hint lists fails every branch and scores 0
        // for either target.
        return when {
            target == Gender.FEMALE && female && !male -> 2
            target == Gender.MALE && male && !female -> 2
            target == Gender.FEMALE && !male -> 1
            target == Gender.MALE && !female -> 1
            else -> 0
        }
    }

    /** Stops speech and releases the engine. */
    fun shutdown() {
        // stop drops queued utterances before shutdown releases the engine.
        tts?.stop()
        tts?.shutdown()
    }

    companion object {
        private const val TAG = "TtsManager"
    }
}
