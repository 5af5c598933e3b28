/*
 * Holds a list of library items, which is empty when none are given.
 */
package com.example.edulearn.data.network

data class LibraryListData(
    val items: List<LibraryItemDto> = emptyList(),
)
