/*
 * Feeds each English lessons list from the DAO to an EnglishLessonsCollector, suspending until the
 * flow ends.
 */
package com.example.edulearn.ui.viewmodels

internal suspend fun EduViewModel.collectEnglishLessons() {
    lessonDao.getAllEnglishLessons().collect(EnglishLessonsCollector(this@collectEnglishLessons))
}
