/*
 * Wraps graduation of one fixed track as a suspend call that returns once graduate finishes.
 */
package com.example.edulearn.ui.screens

import com.example.edulearn.ui.viewmodels.EduViewModel
import kotlinx.coroutines.CoroutineScope

class GraduateTrackAction(
    private val viewModel: EduViewModel,
    private val track: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel.graduate(track)
    }
}
