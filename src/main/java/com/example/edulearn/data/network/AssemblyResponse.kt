/*
 * Pairs a status string with an optional AssemblyDto payload, null by default.
 */
package com.example.edulearn.data.network

data class AssemblyResponse(
    val status: String,
    val data: AssemblyDto? = null
)
