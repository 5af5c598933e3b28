/*
 * Wraps one required, non-null course string; no default is supplied.
 */
package com.example.edulearn.data.network

data class SetCourseRequest(
    val course: String
)
