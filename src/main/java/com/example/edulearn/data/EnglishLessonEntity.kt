package com.example.edulearn.data

/**
 * New lessons start unmastered at difficulty 1, with id 0.
 */
data class EnglishLessonEntity(
    val id: Int = 0,
    val word: String,
    val signEmoji: String,
    val meaning: String,
    val difficulty: Int = 1,
    val isMastered: Boolean = false
)
