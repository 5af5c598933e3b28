/*
 * Holds four passport tallies, each defaulting to zero unless given.
 */
package com.example.edulearn.data.network

data class PassportCounts(
  val skillsProven: Int = 0,
  val skillsTotal: Int = 0,
  val artifacts: Int = 0,
  val certificates: Int = 0
)
