/*
 * Carries one skill entry to send; only skillId is required, and every other field defaults to
 * null.
 */
package com.example.edulearn.data.network

data class PassportSkillRequest(
  val skillId: String,
  val state: String? = null,
  val lessonId: String? = null,          // optional
  val nextCheckEpochSec: Long? = null    // optional
)
