package com.example.edulearn.ui.viewmodels

import android.app.Application
import android.util.Log

import com.example.edulearn.data.Connectivity

import retrofit2.HttpException

/**
 * Loads one curriculum-gated lesson when signed in and online and shows only that lesson.
 * 401 asks the learner to sign in again, 403 shows a locked message; any other failure falls
 * back to the cached lesson.
 */
internal suspend fun EduViewModel.loadLessonGated(
    app: Application,
    token: String?,
    packId: String,
    lessonOrder: Int,
    learnerLang: String?
) {
    // With no token or no connection, no request is made and the cached fallback runs directly.
    if (!token.isNullOrBlank() && Connectivity.isOnline(app)) {
        try {
            val resp = api.getGatedLesson(packId, lessonOrder, learnerLang)
            val lesson = resp.data?.lesson
            // A non-success status or a missing lesson drops out of the try and reaches the
            // fallback at the end.
            if (resp.status == "success" && lesson != null) {
                // Embed the gated lesson as the pack's only lesson.
                val gatedPack = resp.data?.pack?.copy(lessons = listOf(lesson))
                // A reply with a lesson but no pack also uses the cached fallback.
                if (gatedPack != null) {
                    _currentPack.value = gatedPack
                    _currentLesson.value = lesson
                    _lessonLoading.value = false
                    logEvent("lesson_start", mapOf("packId" to packId, "lessonOrder" to lessonOrder, "lessonId" to lesson.id, "gated" to true))
                    warmPackCache(app, packId, learnerLang)
                    return
                }
                failGatedFallback(app, packId, lessonOrder, learnerLang)
                return
            }
        } catch (e: HttpException) {
            when (e.code()) {
                // 401 returns without the cached fallback, so the lesson is not shown until the
                // learner signs in again.
                401 -> {
                    _lessonError.value = "Please sign in again to take this lesson."
                    _lessonLoading.value = false
                    return
                }
                // Locked lesson: show the message, no cached fallback.
                403 -> {
                    // Uses the server's error text when one can be read, otherwise a generic
                    // locked message.
                    _lessonError.value = httpErrorMessage(e)
                        ?: "This lesson is locked. Finish the earlier lessons in your course first."
                    _lessonLoading.value = false
                    logEvent("lesson_locked", mapOf("packId" to packId, "lessonOrder" to lessonOrder))
                    return
                }
                // Any other HTTP code falls back to the cache.
                else -> { Log.w("EduViewModel", "gated lesson HTTP ${e.code()} for ${packId}/${lessonOrder} — falling back to cache") }
            }
        } catch (e: Exception) {
            // Any other failure falls back to the cache.
            Log.w("EduViewModel", "gated lesson fetch failed (${packId}/${lessonOrder}), trying cache: ${e.message}")
        }
    }
    failGatedFallback(app, packId, lessonOrder, learnerLang)
}
