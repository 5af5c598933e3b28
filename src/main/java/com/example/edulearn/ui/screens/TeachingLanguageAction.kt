/*
 * Wraps one language choice as a no-argument action: calling it asks the view model to switch the
 * teaching language by code, then hides the picker.
 */
package com.example.edulearn.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.edulearn.data.LanguageOption
import com.example.edulearn.ui.viewmodels.EduViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TeachingLanguageAction(
    private val viewModel: EduViewModel,
    private val lang: LanguageOption,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val showTeachingLanguagePicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.setTeachingLanguage(lang.code) {
            // showSnackbar suspends, so it runs in a coroutine launched from scope, and only if
            // setTeachingLanguage invokes this callback.
            scope.launch {
                snackbar.showSnackbar("Tutor will now speak in ${lang.englishName}.")
            }
        }

        // Close the teaching language picker
        showTeachingLanguagePicker.value = false
    }
}
