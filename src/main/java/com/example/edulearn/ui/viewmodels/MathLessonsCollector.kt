/*
 * Writes each emitted math lesson list into the view model's _mathLessons state, replacing the
 * previous list rather than merging with it.
 */
package com.example.edulearn.ui.viewmodels

import com.example.edulearn.data.MathLessonEntity
import kotlinx.coroutines.flow.FlowCollector

internal class MathLessonsCollector(
    private val viewModel: EduViewModel,
) : FlowCollector<List<MathLessonEntity>> {
    override suspend fun emit(value: List<MathLessonEntity>) {
        viewModel._mathLessons.value = value
    }
}
