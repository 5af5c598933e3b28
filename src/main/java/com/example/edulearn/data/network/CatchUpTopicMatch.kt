/*
 * Pairs a topic's id and title with an integer score.
 */
package com.example.edulearn.data.network

data class CatchUpTopicMatch(
    val topic_id: String,
    val title: String,
    val score: Int
)
