/*
 * Pushes each emitted list of English lessons into the view model's _englishLessons value,
 * replacing the previous list whole.
 */
package com.example.edulearn.ui.viewmodels

import com.example.edulearn.data.EnglishLessonEntity

import kotlinx.coroutines.flow.FlowCollector

class EnglishLessonsCollector(private val model: EduViewModel) : FlowCollector<List<EnglishLessonEntity>> {
        override suspend fun emit(value: List<EnglishLessonEntity>) {
            model._englishLessons.value = value
        }
    }
