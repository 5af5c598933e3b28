/*
 * Wraps a passport reply as a status string plus optional data or message.
 */
package com.example.edulearn.data.network

data class PassportResponse(
  val status: String,
  val data: PassportDto? = null,
  val message: String? = null
)
