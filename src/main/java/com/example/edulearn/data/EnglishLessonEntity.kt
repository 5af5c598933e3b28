/*
 * Room row for the english_lessons table: one word with its sign emoji, meaning, difficulty and
 * mastered flag.
 */
package com.example.edulearn.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "english_lessons")
data class EnglishLessonEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val word: String,
    val signEmoji: String,
    val meaning: String,
    val difficulty: Int = 1,
    val isMastered: Boolean = false
)
