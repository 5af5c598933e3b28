/*
 * A Room row for one math lesson. Leaving id as 0 lets Room assign the key on insert, and
 * difficulty defaults to 1.
 */
package com.example.edulearn.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "math_lessons")
data class MathLessonEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val question: String,
    val answer: String,
    val visualHelper: String,
    val difficulty: Int = 1,
    val isMastered: Boolean = false
)
