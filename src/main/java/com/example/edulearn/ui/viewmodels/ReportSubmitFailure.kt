/*
 * Forwards the submit response's message to onError, or a generic retry prompt when that message
 * is null.
 */
package com.example.edulearn.ui.viewmodels

import com.example.edulearn.data.network.AssignmentSubmitResponse

fun reportSubmitFailure(onError: (String) -> Unit, r: AssignmentSubmitResponse) {
    onError(r.message ?: "Could not submit. Please try again.")
}
