package com.example.edulearn.data.network

/**
 * PATCH body: only the fields that changed. null = leave unchanged.
 */
data class StudentPatchRequest(
    val firstName: String? = null,
    val languageCodes: List<String>? = null,
)
