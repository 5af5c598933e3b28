/*
 * Renders one screen of the enrolment wizard for a given step index, reading and writing wizard
 * state through MutableState objects supplied by the caller. Steps 0 to 3 advance by writing the
 * next index into stepDelegate. Step 4 only clears the error and raises the enrolling flag, so
 * nothing in this class moves the wizard to step 5. Step 5 shows a spinner until
 * issuedProfileDelegate becomes non-null.
 */
package com.example.edulearn.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.example.edulearn.data.AgeBand
import com.example.edulearn.data.Languages
import com.example.edulearn.data.StudentProfile
import com.example.edulearn.ui.theme.FgeColors

import java.util.Locale

// ── Step content ─────────────────────────────────────────────────────────────

// Body of the enrolment wizard's animated content: one screen per step index.
internal class EnrolmentStepContent(
    private val setTeachingDialectPreview: (Locale) -> Unit,
    private val firstNameDelegate: MutableState<String>,
    private val parentPinDelegate: MutableState<String>,
    private val legalNameDelegate: MutableState<String>,
    private val emailDelegate: MutableState<String>,
    private val passwordDelegate: MutableState<String>,
    private val onLoginInstead: () -> Unit,
    private val speakAsPrincipal: (String) -> Unit,
    private val onComplete: () -> Unit,
    private val stepDelegate: MutableState<Int>,
    private val selectedLanguagesDelegate: MutableState<Set<String>>,
    private val teachingLanguageDelegate: MutableState<String>,
    private val ageBandDelegate: MutableState<AgeBand>,
    private val enrollingDelegate: MutableState<Boolean>,
    private val enrolErrorDelegate: MutableState<String?>,
    private val issuedProfileDelegate: MutableState<StudentProfile?>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        targetState: Int
    ) {
        // Switching on targetState rather than stepDelegate.value lets each animated copy keep
        // drawing the step it was created for. Indices outside 0 to 5 render nothing.
        when (targetState) {
            0 -> {
                WelcomeStep({ stepDelegate.value = 1 })
            }
            1 -> {
                val selected = selectedLanguagesDelegate.value
                // Remembered without keys, but the lambda reads selectedLanguagesDelegate.value at
                // call time, so the cached copy never acts on a stale set. A code already present
                // is removed and an absent one is added: with {a}, toggling b gives {a, b}, and
                // toggling a then gives {b}.
                val toggle = remember {
                    { code: String ->
                        selectedLanguagesDelegate.value = if (code in selectedLanguagesDelegate.value) selectedLanguagesDelegate.value - code else selectedLanguagesDelegate.value + code
                    }
                }
                LanguagesStep(selected, toggle, { stepDelegate.value = 2 })
            }
            2 -> {
                val teaching = teachingLanguageDelegate.value
                val enrolledSelected = selectedLanguagesDelegate.value
                // Keyed on setTeachingDialectPreview so a new preview callback rebuilds the
                // handler. The teaching language is stored even when Languages.byCode finds
                // nothing or the language has no teaching locale; only the preview is skipped
                // then.
                val onSelect: (String) -> Unit = remember(setTeachingDialectPreview) {
                    { code: String ->
                        teachingLanguageDelegate.value = code
                        Languages.byCode(code)?.let { lang ->
                            lang.teachingLocale()?.let { setTeachingDialectPreview(it) }
                        }
                    }
                }
                val onContinue = remember { { stepDelegate.value = 3 } }
                TeachingLanguageStep(teaching, enrolledSelected, onSelect, onContinue)
            }
            3 -> {
                val selectedBand = ageBandDelegate.value
                // Picking a band stores it and jumps straight to step 4, so this step needs no
                // continue action.
                val onSelectBand = remember {
                    { band: AgeBand ->
                        ageBandDelegate.value = band
                        stepDelegate.value = 4
                    }
                }
                AgeBandStep(selectedBand, onSelectBand)
            }
            4 -> {
                val firstName = firstNameDelegate.value
                // Each setter is keyed on its own state object, so if the caller passes a
                // different MutableState the lambda is rebuilt to write into it.
                val onFirstNameChange = remember(firstNameDelegate) {
                    { it: String -> firstNameDelegate.value = it }
                }
                val pin = parentPinDelegate.value
                val onPinChange = remember(parentPinDelegate) {
                    { it: String -> parentPinDelegate.value = it }
                }
                val legalName = legalNameDelegate.value
                val onLegalNameChange = remember(legalNameDelegate) {
                    { it: String -> legalNameDelegate.value = it }
                }
                val email = emailDelegate.value
                val onEmailChange = remember(emailDelegate) {
                    { it: String -> emailDelegate.value = it }
                }
                val password = passwordDelegate.value
                val onPasswordChange = remember(passwordDelegate) {
                    { it: String -> passwordDelegate.value = it }
                }
                // Both flags come from the band chosen in step 3; for any other band both are
                // false.
                val isJunior = ageBandDelegate.value == AgeBand.JUNIOR_SCHOOL
                val isAdult = ageBandDelegate.value == AgeBand.ADULT
                val enrolling = enrollingDelegate.value
                val enrolError = enrolErrorDelegate.value
                // Clears any earlier error before raising the enrolling flag, so a retry does not
                // show the previous failure while it runs.
                val onSubmit = remember {
                    {
                        enrolErrorDelegate.value = null
                        enrollingDelegate.value = true
                    }
                }
                NameAndPinStep(firstName, onFirstNameChange, pin, onPinChange, legalName, onLegalNameChange, email, onEmailChange, password, onPasswordChange, isJunior, isAdult, enrolling, enrolError, onSubmit, onLoginInstead)
            }
            5 -> {
                val profile = issuedProfileDelegate.value
                if (profile == null) {
                    // Profile not issued yet: show a spinner until it arrives.
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier.fillMaxSize()
                    ) {
                        CircularProgressIndicator(color = FgeColors.brand)
                    }
                } else {
                    // Once a profile exists, the ID screen takes over, and its completion goes to
                    // onComplete rather than to stepDelegate.
                    StudentIdStep(profile, speakAsPrincipal, onComplete)
                }
            }
            else -> {
            }
        }
    }
}
