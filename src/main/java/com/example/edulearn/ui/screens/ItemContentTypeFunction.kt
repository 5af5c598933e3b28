package com.example.edulearn.ui.screens

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An out-of-range p1 throws before contentType is ever called.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
