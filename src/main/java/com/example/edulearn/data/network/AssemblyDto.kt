/*
 * One assembly entry: date and message are required, index defaults to 0, and the speaker and
 * source are optional.
 */
package com.example.edulearn.data.network

data class AssemblyDto(
    val date: String,
    val index: Int = 0,
    val speakerTutorId: String? = null,
    val message: String,
    val source: String? = null,
)
