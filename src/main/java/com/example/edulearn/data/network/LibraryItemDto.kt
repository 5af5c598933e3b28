/*
 * Carries one library entry: slug and title are required, minutes defaults to zero, and the other
 * fields are optional.
 */
package com.example.edulearn.data.network

data class LibraryItemDto(
    val slug: String,
    val title: String,
    val band: String? = null,
    val minutes: Int = 0,
    val level: String? = null,
    val blurb: String? = null,
    val text: String? = null,
)
