package com.example.edulearn.ui.viewmodels

import com.example.edulearn.data.EnglishLessonEntity

/**
 * Suspends until the lesson flow completes, and every emitted list goes to the collector.
 */
internal suspend fun EduViewModel.collectEnglishLessons() {
    lessonDao.getAllEnglishLessons().collect(LessonsCollector<EnglishLessonEntity>(this@collectEnglishLessons))
}
