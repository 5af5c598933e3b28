/*
 * Groups one student's skills, artifacts, certificates and counts; lists default to empty, counts
 * to zeros.
 */
package com.example.edulearn.data.network

data class PassportDto(
  val studentId: String,
  val skills: List<PassportSkillDto> = emptyList(),
  val artifacts: List<PassportArtifactDto> = emptyList(),
  val certificates: List<PassportCertDto> = emptyList(),
  val counts: PassportCounts = PassportCounts()
)
