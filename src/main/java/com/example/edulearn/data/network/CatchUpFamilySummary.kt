/*
 * Names a curriculum family and its countries, an empty list by default.
 */
package com.example.edulearn.data.network

data class CatchUpFamilySummary(
    val family: String,
    val countries: List<String> = emptyList()
)
