/*
 * Holds an optional token and an optional AuthProfileDto, both defaulting to null.
 */
package com.example.edulearn.data.network

data class AuthData(
    val token: String? = null,
    val profile: AuthProfileDto? = null
)
