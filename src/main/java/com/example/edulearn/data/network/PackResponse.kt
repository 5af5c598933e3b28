/*
 * Pairs a status with an optional pack and an optional message.
 */
package com.example.edulearn.data.network

data class PackResponse(
    val status: String,
    val data: Pack? = null,
    val message: String? = null
)
