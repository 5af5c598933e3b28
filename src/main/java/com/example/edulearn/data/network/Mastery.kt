/*
 * Carries three nullable fields, so any of them may be absent.
 */
package com.example.edulearn.data.network

data class Mastery(
    val type: String?,
    val threshold: Int?,
    val out_of: Int?
)
