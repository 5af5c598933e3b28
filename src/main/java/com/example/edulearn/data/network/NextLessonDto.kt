/*
 * Describes a next lesson, mapping snake_case JSON keys to camelCase properties through Gson's
 * SerializedName.
 */
package com.example.edulearn.data.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, such as order 1 and samePack false.
 */
data class NextLessonDto(
    @SerializedName("pack_id") val packId: String? = null,
    val order: Int = 1,
    val title: String = "",
    @SerializedName("lesson_id") val lessonId: String? = null,
    @SerializedName("same_pack") val samePack: Boolean = false,
    @SerializedName("pack_title") val packTitle: String? = null,
    @SerializedName("programme_id") val programmeId: String? = null,
    @SerializedName("programme_title") val programmeTitle: String? = null
)
