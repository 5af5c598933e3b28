/*
 * Translates English tutor text into another language over HTTP and caches each result by language
 * and text. translate returns blank or English input unchanged, checks the cache without locking,
 * then checks again under one shared mutex before fetching, so fetches run one at a time. warmUp
 * runs translate for a batch of phrases on a background IO scope, keeping at most one active job
 * per language in inflight. fetchTranslation requests the configured backend, and parseTranslation
 * joins the first string of each row of the response.
 */
package com.example.edulearn.data

import android.util.Log
import com.example.edulearn.BuildConfig
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * No-key translation for tutor text. External requests only happen when a
 * non-English language is requested and the text is not cached. English and blank
 * text pass through immediately.
 */
object Translator {

    private const val TAG = "Translator"
    private val BACKEND_URL get() = BuildConfig.TRANSLATE_URL
    private const val USER_AGENT = "LessonApp/1.0 (Android translator)"

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cache = ConcurrentHashMap<String, String>()
    private val inflight = ConcurrentHashMap<String, Job>()
    private val mutex = Mutex()

    suspend fun translate(text: String, targetLang: String): String {
        if (text.isBlank()) return text
        val lang = targetLang.trim().lowercase()
        // Any "en-" variant such as "en-GB" also passes through without a request.
        if (lang.isEmpty() || lang == "en" || lang.startsWith("en-")) return text

        // The language is part of the key, so "fr|Hello" and "de|Hello" are cached separately.
        val key = "$lang|$text"
        cache[key]?.let { return it }

        return mutex.withLock {
            // Another coroutine may have filled this entry while this one waited for the lock, so
            // checking again avoids a second request.
            cache[key]?.let { return@withLock it }
            // On failure the original text is cached, so that pair is not fetched again until
            // clearCache runs.
            val result = fetchTranslation(text, lang) ?: text
            cache[key] = result
            result
        }
    }

    fun warmUp(phrases: Collection<String>, targetLang: String) {
        val lang = targetLang.trim().lowercase()
        if (lang.isEmpty() || lang == "en" || lang.startsWith("en-")) return
        val key = "warm-$lang"
        // While a warm-up for this language is still active, a new call returns at once and its
        // phrases are not queued.
        if (inflight[key]?.isActive == true) return
        inflight[key] = scope.launch {
            phrases.forEach { phrase ->
                runCatching { translate(phrase, lang) }
            }
        }
    }

    private suspend fun fetchTranslation(text: String, targetLang: String): String? = withContext(Dispatchers.IO) {
        try {
            val encoded = URLEncoder.encode(text, "UTF-8")
            val tl = URLEncoder.encode(targetLang, "UTF-8")
            // The source language is always English, and both text and target are URL-encoded.
            val url = "$BACKEND_URL?client=gtx&sl=en&tl=$tl&dt=t&q=$encoded"
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "translate failed: HTTP ${resp.code} for tl=$targetLang")
                    return@withContext null
                }
                val body = resp.body?.string() ?: return@withContext null
                parseTranslation(body)
            }
        } catch (e: Exception) {
            Log.w(TAG, "translate IO failed for tl=$targetLang: ${e.message}")
            null
        }
    }

    private fun parseTranslation(json: String): String? = try {
        val root = JsonParser.parseString(json).asJsonArray
        // Only the first element of the top-level array is read; for example [[["Hola ","Hello
        // "],["amigo","friend"]]] yields "Hola amigo".
        val sentences = root[0].asJsonArray
        val out = StringBuilder()
        for (i in 0 until sentences.size()) {
            val row = sentences[i].asJsonArray
            if (row.size() >= 1) {
                val chunk = row[0]
                if (chunk.isJsonPrimitive && chunk.asJsonPrimitive.isString) {
                    out.append(chunk.asString)
                }
            }
        }
        // A blank result becomes null, so translate falls back to the original text.
        out.toString().takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        Log.w(TAG, "translate parse failed: ${e.message}")
        null
    }

    /** Drops all cached translations. */
    fun clearCache() {
        // Only the cache is cleared; running warm-up jobs and their inflight entries stay as they
        // are.
        cache.clear()
        // Inflight jobs with stale lang will still complete; keys include lang so fine.
    }
}
