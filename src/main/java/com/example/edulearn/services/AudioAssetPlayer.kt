package com.example.edulearn.services

import android.content.Context
import android.media.MediaPlayer
import android.util.Log

import java.io.IOException

/**
 * Plays a bundled lesson audio asset from assets/audio/{packId}/{lang}/{lessonId}/{stem}.mp3.
 * Only one clip plays at a time: starting a new clip always stops whatever was playing before.
 */
object AudioAssetPlayer {
    private const val TAG = "AudioAssetPlayer"

    @Volatile private var current: MediaPlayer? = null

    /**
     * Returns false when no bundled asset exists for [stem] or playback could not start.
     * [onDone] fires when the clip finishes playing or the player reports an error.
     */
    fun play(
        context: Context,
        packId: String,
        lang: String,
        lessonId: String,
        stem: String,
        onDone: (() -> Unit)? = null,
    ): Boolean {
        val assetPath = "audio/$packId/$lang/$lessonId/$stem.mp3"
        val afd = try {
            context.assets.openFd(assetPath)
        } catch (_: IOException) {
            Log.d(TAG, "No asset: $assetPath")
            return false
        }
        // Stop only after the asset opened, so a missing clip leaves the current clip playing.
        stop()
        val mp = MediaPlayer()
        return try {
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // MediaPlayer allows closing the descriptor as soon as setDataSource returns.
            afd.close()
            mp.prepare()
            mp.setOnCompletionListener {
                Log.d(TAG, "[ASSET-AUDIO] done: $assetPath")
                it.release()
                // A later play() may already have replaced current; clearing only this player
                // keeps the newer one reachable by stop().
                if (current === it) current = null
                onDone?.invoke()
            }
            mp.setOnErrorListener { player, what, extra ->
                Log.w(TAG, "[ASSET-AUDIO] error what=$what extra=$extra path=$assetPath")
                player.release()
                if (current === player) current = null
                onDone?.invoke()
                // Returning true marks the error handled, so the completion listener does not also
                // fire and onDone runs once.
                true
            }
            // Published before start() so a stop() call can reach the player while it plays.
            current = mp
            mp.start()
            Log.i(TAG, "[ASSET-AUDIO] playing: $assetPath")
            true
        } catch (e: Exception) {
            Log.w(TAG, "Failed to play asset $assetPath", e)
            try { afd.close() } catch (_: Exception) {}
            mp.release()
            if (current === mp) current = null
            false
        }
    }

    /** Stop any in-flight asset playback (no-op when idle). Never fires [play]'s onDone. */
    fun stop() {
        val mp = current ?: return
        try {
            if (mp.isPlaying) mp.stop()
            mp.release()
        } catch (_: Exception) {
            // Already released — ignore.
        }
        current = null
    }

    /** Stop and release any current player. */
    fun release() = stop()

    /** Whether a bundled asset exists for [stem] (cheap probe — no decode). */
    fun hasAsset(context: Context, packId: String, lang: String, lessonId: String, stem: String): Boolean =
        try {
            context.assets.openFd("audio/$packId/$lang/$lessonId/$stem.mp3").close()
            true
        } catch (_: IOException) {
            false
        }
}
