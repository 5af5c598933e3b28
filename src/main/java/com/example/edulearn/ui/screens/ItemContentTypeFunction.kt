package com.example.edulearn.ui.screens

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws before contentType is ever called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
