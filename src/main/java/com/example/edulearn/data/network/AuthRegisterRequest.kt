/*
 * Registration payload whose fullName and email default to null, while the other six fields must
 * always be given.
 */
package com.example.edulearn.data.network

data class AuthRegisterRequest(
    val studentId: String,
    val deviceId: String,
    val firstName: String,
    val ageBand: String,
    val languageCodes: List<String>,
    val password: String,
    val fullName: String? = null,
    val email: String? = null
)
