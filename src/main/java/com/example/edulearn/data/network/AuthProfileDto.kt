/*
 * Student profile in which only fullName, email and enrolledCourse are nullable, while
 * languageCodes defaults to an empty list.
 */
package com.example.edulearn.data.network

data class AuthProfileDto(
    val studentId: String,
    val firstName: String,
    val fullName: String? = null,
    val email: String? = null,
    val ageBand: String,
    val languageCodes: List<String> = emptyList(),
    val enrolledCourse: String? = null
)
