/*
 * Pairs a status string with a required, non-null list of ProgressEntry items.
 */
package com.example.edulearn.data.network

data class ProgressResponse(
    val status: String,
    val data: List<ProgressEntry>
)
