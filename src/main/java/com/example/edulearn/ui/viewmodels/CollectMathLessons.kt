/*
 * Feeds each math lessons list from the DAO to a MathLessonsCollector, suspending until the flow
 * ends.
 */
package com.example.edulearn.ui.viewmodels

internal suspend fun EduViewModel.collectMathLessons() {
    lessonDao.getAllMathLessons().collect(MathLessonsCollector(this@collectMathLessons))
}
