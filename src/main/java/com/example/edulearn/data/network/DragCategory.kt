/*
 * A drag category label paired with the tile strings that belong under it.
 */
package com.example.edulearn.data.network

data class DragCategory(
    val label: String,
    val correct_tiles: List<String>,
)
