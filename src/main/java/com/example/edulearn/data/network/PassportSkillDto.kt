/*
 * Describes one passport skill; state defaults to "proven", while lesson and check times may be
 * null.
 */
package com.example.edulearn.data.network

data class PassportSkillDto(
  val skillId: String,
  val state: String = "proven",
  val lessonId: String? = null,
  val lastCheckedEpochSec: Long? = null,
  val nextCheckEpochSec: Long? = null
)
