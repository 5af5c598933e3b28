/*
 * Wraps a single library item reply with a status, the optional item and a message.
 */
package com.example.edulearn.data.network

data class LibraryItemResponse(
    val status: String,
    val data: LibraryItemDto? = null,
    val message: String? = null,
)
