/*
 * A status-tagged curriculum payload whose version defaults to 1 when omitted in a constructor
 * call.
 */
package com.example.edulearn.data.network

data class CurriculumResponse(
    val status: String,
    val version: Int = 1,
    val data: CurriculumData,
)
