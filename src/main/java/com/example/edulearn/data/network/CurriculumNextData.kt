/*
 * Next-lesson result in which every field is nullable, with two fields read from snake_case JSON
 * keys.
 */
package com.example.edulearn.data.network

import com.google.gson.annotations.SerializedName

data class CurriculumNextData(
    val next: NextLessonDto? = null,
    @SerializedName("programme_complete") val programmeComplete: Boolean? = null,
    @SerializedName("programme_title") val programmeTitle: String? = null,
)
