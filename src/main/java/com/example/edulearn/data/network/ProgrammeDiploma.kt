/*
 * Diploma settings that a Programme may carry, including its listed signatories.
 */
package com.example.edulearn.data.network

data class ProgrammeDiploma(
    val title: String?,
    val global: Boolean = true,
    val signatories: List<String> = emptyList()
)
