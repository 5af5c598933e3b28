/*
 * Models a pack with optional lessons, keeping version and level as raw JSON elements to be read
 * later.
 */
package com.example.edulearn.data.network

import com.google.gson.JsonElement

data class Pack(
    val pack_id: String,
    val version: JsonElement?,
    val schema_version: Int,
    val subject: String,
    val language: String,
    val title: String?,
    val description: String?,
    val level: JsonElement?,          // keep flexible
    val tutor: String?,
    val estimated_total_minutes: Int?,
    val lessons: List<Lesson>?
) {
    /**
     * Returns null unless level is a primitive; a number 3 becomes "3".
     */
    fun getLevelAsString(): String? = level?.takeIf { it.isJsonPrimitive }?.asString
    /**
     * Only numeric primitives convert, so a string "3" yields null.
     */
    fun getLevelAsInt(): Int? = level?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
}
