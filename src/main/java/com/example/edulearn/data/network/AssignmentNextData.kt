/*
 * Holds a nullable next assignment with total and passed counts and an aiEnabled flag, defaulting
 * to zero and false.
 */
package com.example.edulearn.data.network

data class AssignmentNextData(
    val next: AssignmentDto? = null,
    val total: Int = 0,
    val passed: Int = 0,
    val aiEnabled: Boolean = false
)
