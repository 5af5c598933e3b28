/*
 * Forwards the exception's message to onError, or a fallback that points to the connection when
 * the message is null.
 */
package com.example.edulearn.ui.viewmodels

fun reportSubmitException(onError: (String) -> Unit, e: Exception) {
    onError(e.message ?: "Could not submit. Please check your connection.")
}
