/*
 * Wraps a list of AssignmentResultDto submissions, empty when none is given.
 */
package com.example.edulearn.data.network

data class AssignmentMineData(
    val submissions: List<AssignmentResultDto> = emptyList()
)
