package com.example.edulearn.services

import android.content.Context
import android.util.Log
import com.example.edulearn.BuildConfig

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloader for the Vosk speech model. Download and extraction publish only a completed
 * model to the app's filesDir.
 */
object ModelDownloader {

    private const val TAG = "ModelDownloader"

    private val MODEL_URL: String get() = BuildConfig.MODEL_URL

    const val MODEL_DIR_NAME = "vosk-model-en-us"

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun modelDir(context: Context): File = File(context.filesDir, MODEL_DIR_NAME)

    /** True only when a download fully completed and was published (no partial dirs). */
    fun isModelReady(context: Context): Boolean =
        File(modelDir(context), ".complete").exists()

    /**
     * Download, verify, and install the model, reporting progress as 0..100 via [onProgress] —
     * 0..90 for the download, then 95 for extraction, 100 once published. Returns null on
     * success, or a short user-facing error message. Idempotent: no-op if already installed.
     */
    fun download(context: Context, onProgress: (Int) -> Unit): String? {
        val finalDir = modelDir(context)
        if (File(finalDir, ".complete").exists()) return null // already installed

        val work = File(context.cacheDir, "vosk-model.zip.part")
        // Extracting inside filesDir, beside finalDir, lets publication be a single rename.
        val extractDir = File(context.filesDir, "$MODEL_DIR_NAME.tmp")

        try {
            val response = http.newCall(Request.Builder().url(MODEL_URL).build()).execute()
            if (!response.isSuccessful) {
                response.close()
                return "The model server answered ${response.code}. Please try again."
            }
            val body = response.body ?: run {
                work.delete(); extractDir.deleteRecursively()
                return "Empty response from the model server."
            }

            val total = body.contentLength() // -1 when the server hides it
            body.byteStream().use { input ->
                work.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    var downloaded = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        downloaded += n
                        // Multiplying before dividing keeps precision: 25,000,000 of 50,000,000
                        // bytes gives 2,250,000,000 / 50,000,000 = 45. With an unknown (-1) or
                        // zero length, no download progress is reported.
                        if (total > 0) onProgress(((downloaded * 90) / total).toInt().coerceIn(0, 90))
                    }
                }
            }

            // Leftovers from an earlier interrupted extraction would otherwise mix into this one.
            extractDir.deleteRecursively()
            extractDir.mkdirs()
            // The trailing separator stops a sibling such as "vosk-model-en-us.tmpX" from passing
            // the prefix check.
            val canonicalRoot = extractDir.canonicalPath + File.separator
            ZipInputStream(work.inputStream().buffered()).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    // Zip-slip guard: a crafted entry must never resolve outside extractDir.
                    val outFile = File(extractDir, entry.name)
                    if (!outFile.canonicalPath.startsWith(canonicalRoot)) {
                        work.delete(); extractDir.deleteRecursively()
                        return "The model file looks corrupted. Please try again."
                    }
                    if (entry.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        FileOutputStream(outFile).use { out -> zis.copyTo(out) }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
            }
            onProgress(95)

            // Sanity-check the zip actually unpacked into a usable model.
            if (!File(extractDir, "conf").isDirectory) {
                work.delete(); extractDir.deleteRecursively()
                return "The downloaded model is incomplete. Please try again."
            }

            // Clears a previous unfinished install, which has no marker, so the rename target does
            // not exist.
            finalDir.deleteRecursively()
            if (!extractDir.renameTo(finalDir)) {
                work.delete(); extractDir.deleteRecursively()
                return "Could not finish installing the model."
            }
            // Written last: isModelReady and the early return trust only this marker, so a run
            // that stops before here is redone in full.
            File(finalDir, ".complete").writeText("ok")
            onProgress(100)
            return null
        } catch (e: Exception) {
            Log.w(TAG, "model download failed: ${e.message}")
            work.delete(); extractDir.deleteRecursively()
            return "Download interrupted — check your connection and try again."
        } finally {
            // Runs on every path, including success, so the partial zip never outlives this call.
            work.delete()
            extractDir.deleteRecursively() // no-op after a successful rename
        }
    }
}
