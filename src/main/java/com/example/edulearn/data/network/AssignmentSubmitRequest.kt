/*
 * Pairs an assignment slug with the body text, both required non-null strings.
 */
package com.example.edulearn.data.network

data class AssignmentSubmitRequest(
    val slug: String,
    val body: String
)
