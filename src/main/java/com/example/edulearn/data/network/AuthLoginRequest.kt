/*
 * Pairs a student id with a password, both required non-null strings.
 */
package com.example.edulearn.data.network

data class AuthLoginRequest(
    val studentId: String,
    val password: String
)
