/*
 * Carries a subject and free text to match; curriculum_family is optional.
 */
package com.example.edulearn.data.network

data class CatchUpMatchRequest(
    val subject: String,
    val text: String,
    val curriculum_family: String? = null
)
