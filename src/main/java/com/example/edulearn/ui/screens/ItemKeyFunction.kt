package com.example.edulearn.ui.screens

internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Maps a position to its item's key; index outside items' indices throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
