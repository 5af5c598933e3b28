/*
 * Runs a six-step student enrolment wizard in Compose. Every answer is kept in remembered state in
 * EnrolmentScreen, and AnimatedContent switches the visible step on step.value. The step
 * composables below take plain values and callbacks. EnrolmentStepContent is built from the same
 * MutableState holders and callbacks and is handed each target step to render. Submission is
 * driven by the enrolling flag: a LaunchedEffect keyed on it calls enrol, then either stores the
 * issued profile and moves to the ID step or records the error for display.
 */
package com.example.edulearn.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.edulearn.data.AgeBand
import com.example.edulearn.data.Languages
import com.example.edulearn.data.StudentProfile
import com.example.edulearn.ui.theme.FgeColors
import java.util.Locale

/**
 * The enrolment wizard: welcome, languages spoken, teaching language, age band, name and
 * password, then the issued Student ID. [enrol] registers the student (step 4 sets
 * `enrolling`); its error is shown on that step.
 */
@Composable
fun EnrolmentScreen(
    enrol: suspend (String, AgeBand, List<String>, String, String, String, String, String) -> StudentProfile,
    onHome: () -> Unit,
    onLogin: () -> Unit,
    onTutorMessage: (String) -> Unit,
    onSetDialect: (Locale) -> Unit,
) {
    // Each answer lives in its own MutableState holder, so the shared content object can read and
    // write it without being rebuilt. Starting values are step 0, no languages, teaching language
    // "en" and the ADULT band.
    val step = remember { mutableStateOf(0) }
    val selectedLanguages = remember { mutableStateOf(emptySet<String>()) }
    val teachingLanguage = remember { mutableStateOf("en") }
    val ageBand = remember { mutableStateOf(AgeBand.ADULT) }
    val firstName = remember { mutableStateOf("") }
    val parentPin = remember { mutableStateOf("") }
    val legalName = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val enrolling = remember { mutableStateOf(false) }
    val enrolError = remember { mutableStateOf<String?>(null) }
    val issuedProfile = remember { mutableStateOf<StudentProfile?>(null) }

    // Keyed on the flag: setting it true launches the call. The finally block sets it back to
    // false, which relaunches the effect, and that run returns at once. A key change also cancels
    // a call still in flight.
    LaunchedEffect(enrolling.value) {
        if (!enrolling.value) return@LaunchedEffect
        try {
            // Names and email are trimmed before sending, while PIN and password go unchanged. The
            // set of spoken languages is converted to a list.
            issuedProfile.value = enrol(
                firstName.value.trim(),
                ageBand.value,
                selectedLanguages.value.toList(),
                parentPin.value,
                teachingLanguage.value,
                password.value,
                email.value.trim(),
                legalName.value.trim(),
            )
            // Step 5 is set here only after issuedProfile has been assigned, so on this path the
            // ID step has a profile to show.
            step.value = 5
        } catch (e: Exception) {
            // A failure leaves step unchanged and stores the exception's message, or a fixed
            // fallback text when the message is null.
            enrolError.value = e.message ?: "Could not complete enrolment."
        } finally {
            enrolling.value = false
        }
    }

    // Rebuilt only when one of the four callbacks changes. The state holders are the same objects
    // on every recomposition, so they are not needed as keys.
    val content = remember(onSetDialect, onLogin, onTutorMessage, onHome) {
        EnrolmentStepContent(
            onSetDialect, firstName, parentPin, legalName, email, password, onLogin,
            onTutorMessage, onHome, step, selectedLanguages, teachingLanguage, ageBand,
            enrolling, enrolError, issuedProfile
        )
    }
    // Each step change animates from the old content to the new. content receives the
    // AnimatedContent scope and the target step.
    AnimatedContent(targetState = step.value, label = "enrolment-step") { target ->
        content(this, target)
    }
}

/**
 * Shared step layout: a scrolling, full-size column with a title, an optional grey subtitle and
 * the step's own body, spaced 12 dp apart.
 */
@Composable
private fun StepColumn(title: String, subtitle: String?, body: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = FgeColors.brand)
        subtitle?.let { Text(it, color = Color.Gray) }
        body()
    }
}

@Composable
private fun NextButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
        modifier = Modifier.fillMaxWidth()
    ) { Text(text) }
}

@Composable
fun WelcomeStep(onStart: () -> Unit) {
    StepColumn("Welcome to school", "A few questions and you will have your own Student ID.") {
        NextButton("Start enrolment", onClick = onStart)
    }
}

@Composable
fun LanguagesStep(selected: Set<String>, onToggle: (String) -> Unit, onContinue: () -> Unit) {
    StepColumn("Which languages do you speak?", "Choose every language you know.") {
        // Continue stays disabled until at least one language is selected. Adding or removing a
        // code is left to onToggle, and both the row and its checkbox call it with the same code.
        NextButton("Continue", enabled = selected.isNotEmpty(), onClick = onContinue)
        Languages.all.forEach { lang ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable { onToggle(lang.code) }
            ) {
                Checkbox(checked = lang.code in selected, onCheckedChange = { onToggle(lang.code) })
                Text("${lang.flag} ${lang.englishName} · ${lang.nativeName}")
            }
        }
    }
}

@Composable
fun TeachingLanguageStep(
    selected: String,
    enrolledLanguages: Set<String>,
    onSelect: (String) -> Unit,
    onContinue: () -> Unit,
) {
    // The languages the student speaks come first.
    val options = Languages.teachingLanguages.sortedBy { it.code !in enrolledLanguages }
    // sortedBy on a Boolean puts false first, and the sort is stable, so catalogue order is kept
    // within each group. Example: teaching languages en, fr, sw with sw spoken give sw, en, fr.
    StepColumn("Which language should your tutor teach in?", "You will hear a preview of the voice.") {
        NextButton("Continue", onClick = onContinue)
        options.forEach { lang ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().clickable { onSelect(lang.code) }
            ) {
                // Only the language whose code equals selected is marked; a tap on the row or the
                // radio reports its code through onSelect.
                RadioButton(selected = lang.code == selected, onClick = { onSelect(lang.code) })
                Text("${lang.flag} ${lang.englishName} · ${lang.nativeName}")
            }
        }
    }
}

@Composable
fun AgeBandStep(selected: AgeBand, onSelect: (AgeBand) -> Unit) {
    // This step has no Continue button: choosing a band calls onSelect, and any move to the next
    // step is up to the caller. The chosen band is filled with softBg, and the others are
    // transparent.
    StepColumn("Who is learning?", null) {
        AgeBand.entries.forEach { band ->
            OutlinedButton(
                onClick = { onSelect(band) },
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = if (band == selected) FgeColors.softBg else Color.Transparent
                ),
                modifier = Modifier.fillMaxWidth()
            ) { Text(band.labelEn) }
        }
    }
}

@Composable
fun NameAndPinStep(
    firstName: String,
    onFirstNameChange: (String) -> Unit,
    pin: String,
    onPinChange: (String) -> Unit,
    legalName: String,
    onLegalNameChange: (String) -> Unit,
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    isJunior: Boolean,
    isAdult: Boolean,
    enrolling: Boolean,
    error: String?,
    onSubmit: () -> Unit,
    onLoginInstead: () -> Unit,
) {
    // Fields depend on the caller's flags: the PIN field and the subtitle appear only when
    // isJunior is true, and the legal-name field only when isAdult is true.
    StepColumn("Tell us about you", if (isJunior) "A parent sets a PIN for the settings." else null) {
        OutlinedTextField(firstName, onFirstNameChange, label = { Text("First name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        if (isJunior) {
            OutlinedTextField(
                pin, onPinChange, label = { Text("Parent PIN") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
            )
        }
        if (isAdult) {
            OutlinedTextField(legalName, onLegalNameChange, label = { Text("Full name (for certificates)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        OutlinedTextField(
            email, onEmailChange, label = { Text("Email (optional)") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            password, onPasswordChange, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Enrol is enabled only while no enrolment is running, the first name has non-whitespace
        // text and the password is non-empty. Email, PIN and legal name are not checked here.
        NextButton(
            if (enrolling) "Enrolling…" else "Enrol",
            enabled = !enrolling && firstName.isNotBlank() && password.isNotEmpty(),
            onClick = onSubmit
        )
        TextButton(onClick = onLoginInstead) { Text("I already have a Student ID: sign in") }
    }
}

@Composable
fun StudentIdStep(profile: StudentProfile, speakAsPrincipal: (String) -> Unit, onComplete: () -> Unit) {
    // Keyed on the Student ID, so the greeting is spoken once per issued ID and not again on
    // recomposition.
    LaunchedEffect(profile.studentId) {
        speakAsPrincipal("Welcome to school, ${profile.firstName}. Your Student ID is ${profile.studentId}. Keep it safe.")
    }
    StepColumn("Welcome, ${profile.firstName}!", "Your Student ID. Write it down: you sign in with it.") {
        Text(profile.studentId, fontSize = 30.sp, fontWeight = FontWeight.Bold, color = FgeColors.brandDark)
        NextButton("Go to my classroom", onClick = onComplete)
    }
}
