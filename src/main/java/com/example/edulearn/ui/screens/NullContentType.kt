/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.example.edulearn.ui.screens

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
