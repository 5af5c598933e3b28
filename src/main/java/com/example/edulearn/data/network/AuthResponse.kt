/*
 * Same shape as the assignment submit response: a status string with an optional AuthData and
 * message.
 */
package com.example.edulearn.data.network

data class AuthResponse(
    val status: String,
    val data: AuthData? = null,
    val message: String? = null
)
