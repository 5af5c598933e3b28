/*
 * Holds one round of an activity, as parsed from JSON with Gson. Every property is nullable, so a
 * key missing from the payload leaves that property null, and callers must check for null before
 * use. Property names match the snake_case JSON keys directly, with one exception.
 */
package com.example.edulearn.data.network

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * target and missing are typed as JsonElement, so they can hold a string, number, array or object,
 * and callers must check the shape before reading them. The Int fields reject a fractional value
 * such as 2.5 when parsed, while the Double fields accept both whole and fractional numbers.
 */
data class ActivityRound(
    val audio: String? = null,
    val options: List<String>? = null,
    val correct: String? = null,
    val tiles: List<String>? = null,
    val target: JsonElement? = null,
    val target_word: String? = null,
    val pattern: String? = null,
    val vowel_options: List<String>? = null,
    val result_audio: String? = null,
    val categories: List<DragCategory>? = null,
    val objects: List<String>? = null,
    val expected_count: Double? = null,
    val shown: String? = null,
    val missing: JsonElement? = null,
    val tap_audio_pattern: String? = null,
    val image: String? = null,
    val target_count: Double? = null,
    val container: String? = null,
    val frame_size: Double? = null,
    val expected_spelling: String? = null,
    val available_tiles: List<String>? = null,
    val start: Double? = null,
    val end: Double? = null,
    val min: Double? = null,
    val max: Double? = null,
    val operation: String? = null,
    val valid_consonants: List<String>? = null,
    val target_amount: Int? = null,
    val currency: String? = null,
    val available_coins: List<Int>? = null,
    val valid_combinations: List<List<Int>>? = null,
    val narration_text: String? = null,
    val expression: String? = null,
    val expected_answer: Int? = null,
    val target_hour: Int? = null,
    val target_minute: Int? = null,
    val label: String? = null,
    // JSON key "object" is mapped here because it clashes with the Kotlin keyword
    @SerializedName("object") val objectName: String? = null,
    val actual_length_cm: Int? = null
)
