package com.example.edulearn.data

import android.content.Context
import android.util.Log

import com.example.edulearn.data.network.ApiClient
import com.example.edulearn.data.network.Pack
import com.google.gson.Gson
import com.google.gson.JsonParseException

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import retrofit2.HttpException

/**
 * Pack repository — disk + memory + network layers.
 *
 *   1. Disk cache (`<filesDir>/packs_v3/<cacheKey>.json`)
 *      — survives app restart. Once a pack has been loaded once on the device,
 *      future lesson opens are instant and work in airplane mode.
 *   2. User-facing error messages (see `PackResult.Failure`).
 *
 * Lookup order:
 *   in-memory cache → disk JSON → network. On a successful network fetch, persist
 *   to disk so the next attempt is instant.
 */
object PackRepository {

    private const val TAG = "PackRepository"
    /** Directory under `filesDir` holding the cached pack JSON files. */
    private const val PACKS_DIR = "packs_v3"
    /**
     * Only lowercase letters, digits and hyphens are allowed. The id becomes a file name, so it
     * can never carry a path separator or a dot. It also cannot contain "__", so the cache-key
     * separator stays unambiguous.
     */
    private val PACK_ID_RE = Regex("^[a-z0-9-]+$")
    /**
     * This matches a 2–3 letter code with an optional hyphenated 2–8 character suffix, such as
     * "en" or "pt-BR".
     */
    private val LANG_RE = Regex("^[a-zA-Z]{2,3}(-[a-zA-Z0-9]{2,8})?$")

    // In-memory cache, scoped to the process life. Key is `packId` when lang is
    // null or blank, or `packId__<lang>` otherwise — see `cacheKey`.
    // Concurrent, as the background refresh writes it from an IO thread while callers read it.
    private val cache = java.util.concurrent.ConcurrentHashMap<String, Pack>()
    /**
     * Serialises disk reads and network fetches for every pack, not per key. Concurrent opens of
     * the same pack therefore trigger one load, not several.
     */
    private val mutex = Mutex()
    private val gson = Gson()
    // "Warm refresh" — when serving a pack from disk, fire-and-forget a network
    // fetch in the background so the disk copy gets updated for the next open.
    // SupervisorJob so one failed refresh doesn't cancel others.
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun packsDir(context: Context): File {
        val dir = File(context.filesDir, PACKS_DIR)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /** Cache-key composition. `<id>` when there is no lang, `<id>__<lang>`
     *  otherwise. Same pack_id across languages stays addressable
     *  on disk and in memory without colliding. */
    internal fun cacheKey(packId: String, lang: String?): String =
        if (lang.isNullOrBlank()) packId else "${packId}__${lang}"

    private fun packFile(context: Context, packId: String, lang: String?): File =
        File(packsDir(context), "${cacheKey(packId, lang)}.json")

    /**
     * Fetch a pack. Returns `PackResult.Success` on hit, `PackResult.Failure`
     * with a user-facing message on miss.
     */
    suspend fun fetchPack(context: android.content.Context, packId: String, lang: String? = null): PackResult {
        if (!PACK_ID_RE.matches(packId)) {
            return PackResult.Failure("Invalid pack id: $packId")
        }

        // A language that fails the pattern is dropped, not rejected. The request then goes out
        // with no language, and the key is the bare pack id.
        val normalLang = lang?.takeIf { it.isNotBlank() && LANG_RE.matches(it) }
        val key = cacheKey(packId, normalLang)

        // This is a lock-free fast path. The same check is repeated inside the lock, because
        // another caller may have filled the entry while this one waited.
        cache[key]?.let { return PackResult.Success(it, PackResult.Success.Source.MEMORY) }

        // `withLock` is inline, so the `return`s inside exit `fetchPack` directly, and the lock is
        // still released.
        return mutex.withLock {
            cache[key]?.let { return PackResult.Success(it, PackResult.Success.Source.MEMORY) }

            readFromDisk(context, packId, normalLang)?.let {
                cache[key] = it
                // "Warm refresh": serve the disk copy immediately (fast),
                // then in the background fetch the latest version from the
                // network so the cache stays current.
                refreshInBackground(context, packId, normalLang)
                return PackResult.Success(it, PackResult.Success.Source.DISK)
            }

            fetchFromNetwork(context, packId, normalLang)
        }
    }

    /** Best-effort background refresh. Failures are silent — the disk copy
     *  already exists and works. */
    private fun refreshInBackground(context: Context, packId: String, lang: String?) {
        backgroundScope.launch {
            try {
                val resp = ApiClient.apiService.getPack(packId, lang)
                // Missing data leaves the existing memory and disk copies untouched.
                val pack = resp.data ?: return@launch
                // This replaces the entry the caller already received; the new copy is seen on the
                // next open. The lock keeps a disk read of this key from seeing a half-written file.
                mutex.withLock {
                    cache[cacheKey(packId, lang)] = pack
                    writeToDisk(context, packId, lang, pack)
                }
            } catch (e: Exception) {
                // Silent — we already have a working disk copy. Just log.
                Log.d(TAG, "background refresh of $packId (lang=$lang) skipped: ${e.message}")
            }
        }
    }

    private suspend fun fetchFromNetwork(context: android.content.Context, packId: String, lang: String?): PackResult {
        // Catch order matters. `UnknownHostException`, `SocketTimeoutException`,
        // `ConnectException` and `SSLException` are all `IOException`s, so they must come before
        // the generic `IOException` handler.
        try {
            val resp = ApiClient.apiService.getPack(packId, lang)
            val pack = resp.data
            if (pack == null) {
                Log.w(TAG, "pack response had no data: ${resp.message}")
                return PackResult.Failure(
                    "This lesson isn't ready yet. Please try a different period for now."
                )
            }
            // The pack is cached in memory before the disk write, so a failed write still leaves a
            // working copy for this session.
            cache[cacheKey(packId, lang)] = pack
            writeToDisk(context, packId, lang, pack)
            return PackResult.Success(pack, PackResult.Success.Source.NETWORK)
        } catch (e: HttpException) {
            Log.e(TAG, "HTTP ${e.code()} fetching $packId", e)
            return PackResult.Failure(
                "The academy is briefly unavailable. Please try again in a moment."
            )
        } catch (e: UnknownHostException) {
            Log.e(TAG, "DNS failure for $packId", e)
            return PackResult.Failure(
                "We need internet the first time you open this lesson. " +
                "Please connect to Wi-Fi or mobile data and try again. " +
                "Once it loads, you can take this lesson offline."
            )
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "timeout fetching $packId", e)
            return PackResult.Failure(
                "Your internet seems slow today. Please try again, " +
                "or move to a stronger signal."
            )
        } catch (e: ConnectException) {
            Log.e(TAG, "connect failed for $packId", e)
            return PackResult.Failure(
                "We could not reach the academy. Please check your internet " +
                "and try again."
            )
        } catch (e: SSLException) {
            Log.e(TAG, "SSL error for $packId", e)
            return PackResult.Failure(
                "Your network is blocking the lesson download. " +
                "Please try a different Wi-Fi or use mobile data."
            )
        } catch (e: IOException) {
            Log.e(TAG, "IO error fetching $packId", e)
            return PackResult.Failure(
                "Lost the connection while loading. Please try again."
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            // A cancelled caller is not a failed fetch; cancellation goes on up.
            throw e
        } catch (e: JsonParseException) {
            Log.e(TAG, "JSON parse failure for $packId", e)
            return PackResult.Failure(
                "Something went wrong loading this lesson. We're already on it — " +
                "please try a different period for now."
            )
        } catch (e: Exception) {
            Log.e(TAG, "unexpected error for $packId", e)
            return PackResult.Failure(
                "Something went wrong. Please try again, or pick a different period for now."
            )
        }
    }

    private fun readFromDisk(context: android.content.Context, packId: String, lang: String?): Pack? {
        val file = packFile(context, packId, lang)
        if (!file.exists()) return null
        return try {
            gson.fromJson(file.readText(Charsets.UTF_8), Pack::class.java)
        } catch (e: Exception) {
            // Corrupt cache file? Delete so the next fetch self-heals.
            Log.w(TAG, "disk cache for ${cacheKey(packId, lang)} is corrupt, deleting: ${e.message}")
            // Deleting the unreadable file sends the next open to the network instead of failing
            // to parse again.
            file.delete()
            null
        }
    }

    private fun writeToDisk(context: android.content.Context, packId: String, lang: String?, pack: Pack) {
        try {
            val file = packFile(context, packId, lang)
            file.writeText(gson.toJson(pack), Charsets.UTF_8)
        } catch (e: Exception) {
            // Non-fatal — the in-memory copy still works for this session.
            Log.w(TAG, "could not write ${cacheKey(packId, lang)} to disk: ${e.message}")
        }
    }

    /**
     * Wipe the in-memory cache.
     */
    fun clear() {
        // Disk copies survive this, so the next fetch is served from disk and starts a background
        // refresh.
        cache.clear()
    }

    /**
     * Wipe both memory AND disk.
     */
    fun clearDisk(context: android.content.Context) {
        // `listFiles` returns null if the directory cannot be listed. Per-file delete failures are
        // ignored.
        packsDir(context).listFiles()?.forEach { it.delete() }
        cache.clear()
    }
}
