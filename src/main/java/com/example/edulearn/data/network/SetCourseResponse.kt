/*
 * Pairs a required status with optional data and message, both null by default.
 */
package com.example.edulearn.data.network

data class SetCourseResponse(
    val status: String,
    val data: SetCourseData? = null,
    val message: String? = null
)
