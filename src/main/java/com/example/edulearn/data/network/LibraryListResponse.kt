package com.example.edulearn.data.network

/**
 * High-level response from the backend for a library list.
 */
data class LibraryListResponse(
    val status: String,
    val data: LibraryListData? = null,
    val message: String? = null
)
