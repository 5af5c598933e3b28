package com.example.edulearn.data.network

/** The student profile sent to and returned by the server. */
data class StudentDto(
    val studentId: String,
    val deviceId: String,
    val firstName: String,
    val ageBand: String,
    val languageCodes: List<String>,
    val enrolmentDate: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,    // null if not deleted
)
