/*
 * Holds the sign-in form state locally and runs the suspend onLogin in a coroutine tied to this
 * composable. A press clears the last error and marks the form busy. It then either sets signedIn,
 * which starts navigation, or shows the thrown message, and busy is reset in every case. The
 * button stays disabled while busy or while either field is empty, so a second press cannot start
 * a parallel sign-in.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.edulearn.data.StudentProfile
import com.example.edulearn.ui.theme.FgeColors
import kotlinx.coroutines.launch

/**
 * Sign in with the Student ID and password. [onLogin] throws with the message to show when the
 * server refuses; on success the student goes [onHome].
 */
@Composable
fun LoginScreen(
    onLogin: suspend (String, String) -> StudentProfile,
    onHome: () -> Unit,
    onEnrolment: () -> Unit,
) {
    var studentId by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // True from the press until onLogin returns or throws; it disables the button and changes its
    // label.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set only after onLogin returns normally and never reset here, so the navigation effect below
    // starts once.
    var signedIn by remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when the form leaves composition.
    val scope = rememberCoroutineScope()
    // Navigation runs from composition, on the main thread, whichever thread the sign-in ends on.
    if (signedIn) LaunchedEffect(Unit) { onHome() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Welcome back", fontSize = 26.sp, fontWeight = FontWeight.Bold, color = FgeColors.brand)
        Text("Sign in with your Student ID and password.")
        OutlinedTextField(
            value = studentId,
            onValueChange = { studentId = it },
            label = { Text("Student ID") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                error = null
                busy = true
                scope.launch {
                    try {
                        // The ID is trimmed, so " 123 " is sent as "123"; the password is sent
                        // exactly as typed, spaces included.
                        onLogin(studentId.trim(), password)
                        signedIn = true
                    } catch (e: Exception) {
                        // Any exception counts as a refusal: its message is shown, or the fallback
                        // text when the message is null.
                        error = e.message ?: "Wrong Student ID or password."
                    } finally {
                        // Kept in finally so the button comes back after a failure as well as
                        // after a success.
                        busy = false
                    }
                }
            },
            enabled = !busy && studentId.isNotBlank() && password.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (busy) "Signing in…" else "Sign in") }
        TextButton(onClick = onEnrolment) { Text("New here? Enrol as a student") }
    }
}
