/*
 * Pairs a device id and event type with a payload map that defaults to empty.
 */
package com.example.edulearn.data.network

data class EventRequest(
    val deviceId: String,
    val eventType: String,
    val payload: Map<String, Any?> = emptyMap(),
)
