/*
 * Groups five required, non-null student fields, including a list of language codes.
 */
package com.example.edulearn.data.network

data class StudentCreateRequest(
    val studentId: String,
    val deviceId: String,
    val firstName: String,
    val ageBand: String,
    val languageCodes: List<String>
)
