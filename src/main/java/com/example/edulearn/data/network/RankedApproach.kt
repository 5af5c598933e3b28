/*
 * Pairs an approach with a score that defaults to 0.5 and a count that defaults to zero.
 */
package com.example.edulearn.data.network

data class RankedApproach(
    val approach: String,
    val score: Double = 0.5,
    val count: Int = 0
)
