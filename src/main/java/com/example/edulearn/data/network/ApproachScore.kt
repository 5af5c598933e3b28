/*
 * One approach's score and count, with Kotlin defaults of 0.5 and 0.
 */
package com.example.edulearn.data.network

data class ApproachScore(
    val score: Double = 0.5,
    val count: Int = 0,
)
