/*
 * Wraps a status with a list of subjects; count is stored on its own and nothing checks it against
 * the list's size.
 */
package com.example.edulearn.data.network

data class CatchUpSubjectsResponse(
    val status: String,
    val count: Int = 0,
    val data: List<CatchUpSubject> = emptyList()
)
