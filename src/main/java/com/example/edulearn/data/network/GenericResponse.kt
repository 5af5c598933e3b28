/*
 * Holds a reply that carries only a status string and an optional message.
 */
package com.example.edulearn.data.network

data class GenericResponse(
    val status: String,
    val message: String? = null
)
