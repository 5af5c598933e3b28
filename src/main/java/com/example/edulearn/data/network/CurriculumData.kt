/*
 * Holds the English and math lesson entity lists delivered together as one curriculum payload.
 */
package com.example.edulearn.data.network

import com.example.edulearn.data.EnglishLessonEntity
import com.example.edulearn.data.MathLessonEntity

data class CurriculumData(
    val english_lessons: List<EnglishLessonEntity>,
    val math_lessons: List<MathLessonEntity>,
)
