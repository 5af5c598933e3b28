/*
 * Builds the settings screen from view-model flows, with a parent-PIN gate in front when the
 * profile carries a PIN hash. Until the PIN is accepted, only the PIN dialog is composed; after
 * that the scrolling list of rows appears. Three local flags open the teaching-language picker,
 * the country picker and the delete confirmation, which are drawn after the list. Row taps write
 * back through the view model, and one-off results are reported with a snackbar launched from the
 * screen's coroutine scope.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.edulearn.data.AccentLocale
import com.example.edulearn.data.Languages
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.ui.theme.FgeColors
import com.example.edulearn.ui.viewmodels.EduViewModel
import kotlinx.coroutines.launch

/**
 * Settings: teaching language, country (accent), reduce animations, lesson cache, account
 * deletion, the app version, and the privacy notice and passport.
 */
@Composable
fun SettingsScreen(
    viewModel: EduViewModel,
    onBack: () -> Unit,
    onPrivacy: () -> Unit,
    onPassport: () -> Unit,
    onEnrolment: () -> Unit,
) {
    val profile by viewModel.studentProfile.collectAsStateWithLifecycle()
    val country by viewModel.country.collectAsStateWithLifecycle()
    val reduceAnimations by viewModel.reduceAnimations.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Held as a MutableState object rather than delegated, because the state itself is handed to
    // TeachingLanguageAction along with the scope and snackbar.
    val showTeachingLanguagePicker = remember { mutableStateOf(false) }
    var showCountryPicker by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // A profile with a parent PIN shows the settings only once the PIN is given.
    var pinAccepted by remember { mutableStateOf(false) }
    // Non-null only while gating: a profile exists, it has a PIN hash, and no right PIN has been
    // given yet. A null profile, or one without a hash, skips the gate.
    val pinProfile = profile?.takeIf { it.parentPinHash != null && !pinAccepted }
    if (pinProfile != null) {
        // The check's result is stored in pinAccepted; true makes pinProfile null on the next
        // composition and the settings appear. Cancel or dismiss leaves through onBack.
        ParentPinDialog(onCancel = onBack) { pin -> StudentProfileStore.verifyPin(pinProfile, pin).also { pinAccepted = it } }
        // Returning early means nothing else here, not even the pickers, is composed while the PIN
        // is being asked. pinAccepted lives in remember, so it is lost when the screen leaves
        // composition and the PIN is asked again next time.
        return
    }

    Scaffold(
        containerColor = FgeColors.softBg,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = { BrandTopBar("Settings", onBack) },
    ) { inner ->
        Column(Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState())) {
            // Shows "Not set" whenever byCode returns no language for the stored code.
            val teaching = Languages.byCode(profile?.teachingLanguageCode)
            SettingsItem(
                Icons.Default.Language, "Teaching language",
                teaching?.let { "${it.flag} ${it.englishName}" } ?: "Not set",
            ) { showTeachingLanguagePicker.value = true }
            SettingsItem(Icons.Default.Place, "Country / accent", AccentLocale.displayName(country)) {
                showCountryPicker = true
            }
            // Both the whole row and the switch call setReduceAnimations: a row tap sends the
            // opposite of the current value, and the switch sends its new checked state.
            Row(
                Modifier.fillMaxWidth().clickable { viewModel.setReduceAnimations(!reduceAnimations) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Animation, null, tint = FgeColors.brand)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    Text("Reduce animations", color = FgeColors.brandDark, fontWeight = FontWeight.SemiBold)
                    Text("Fewer moving pictures and no confetti", color = Color.Gray, fontSize = 13.sp)
                }
                Switch(checked = reduceAnimations, onCheckedChange = { viewModel.setReduceAnimations(it) })
            }
            SettingsItem(Icons.Default.Refresh, "Clear lesson cache", "Lessons download again when opened") {
                // The completion callback runs outside composition and showSnackbar suspends, so
                // the snackbar is launched in the screen's scope.
                viewModel.clearLessonCache { scope.launch { snackbar.showSnackbar("Lesson cache cleared.") } }
            }
            SettingsItem(Icons.Default.Badge, "Skills passport", "Your skills, work and credentials", onClick = onPassport)
            SettingsItem(Icons.Default.PrivacyTip, "Privacy", "What the app keeps and sends", onClick = onPrivacy)
            SettingsItem(
                Icons.Default.DeleteForever, "Delete account", "Removes your profile from this device",
                tint = Color(0xFFB3261E),
            ) { confirmDelete = true }
            // Tapping the version row does nothing; the row only displays appVersionName.
            SettingsItem(Icons.Default.Info, "Version", viewModel.appVersionName()) {}
        }
    }

    // The dialogs come after the Scaffold so they are composed on top of it; each is shown only
    // while its flag is true.
    if (showTeachingLanguagePicker.value) {
        PickerDialog("Teaching language", { showTeachingLanguagePicker.value = false }) {
            items(count = Languages.teachingLanguages.size) { i ->
                val lang = Languages.teachingLanguages[i]
                SettingsItem(
                    Icons.Default.Language, "${lang.flag} ${lang.englishName}", lang.nativeName,
                    checked = lang.code == profile?.teachingLanguageCode,
                    onClick = TeachingLanguageAction(viewModel, lang, scope, snackbar, showTeachingLanguagePicker),
                )
            }
        }
    }
    if (showCountryPicker) {
        PickerDialog("Country / accent", { showCountryPicker = false }) {
            items(count = AccentLocale.COUNTRIES.size) { i ->
                val (code, name) = AccentLocale.COUNTRIES[i]
                // The tick marks the code equal to the current country; choosing any row stores
                // that code and closes the picker in one tap.
                SettingsItem(Icons.Default.Place, name, code, checked = code == country) {
                    viewModel.setCountry(code)
                    showCountryPicker = false
                }
            }
        }
    }
    if (confirmDelete) {
        // Confirming closes the dialog before deleteAccount starts, and onEnrolment is handed to
        // the view model to call rather than called here.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete account?") },
            text = { Text("Your profile and progress on this device will be removed.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    viewModel.deleteAccount(onEnrolment)
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}

@Composable
private fun PickerDialog(
    title: String,
    onDismiss: () -> Unit,
    content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit,
) {
    // The list is capped at 420 dp so a long list scrolls inside the dialog; both Close and an
    // outside dismissal call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { LazyColumn(Modifier.heightIn(max = 420.dp), content = content) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/** Asks for the parent PIN; [onCheck] tells whether it is right, and a wrong one says so. */
@Composable
private fun ParentPinDialog(onCancel: () -> Unit, onCheck: (String) -> Boolean) {
    // pin and wrong are remembered inside the dialog, so they reset when the dialog leaves
    // composition.
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Settings are for a parent") },
        text = {
            Column {
                OutlinedTextField(
                    pin, { pin = it; wrong = false }, label = { Text("Parent PIN") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    visualTransformation = PasswordVisualTransformation(),
                )
                // Editing the PIN clears this message, and OK sets it from onCheck, so it shows
                // only after a wrong check and until the next keystroke.
                if (wrong) Text("That PIN is not right.", color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = { TextButton(onClick = { wrong = !onCheck(pin) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}

/** One settings row; [checked] marks the current choice in a picker. */
@Composable
private fun SettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean = false,
    tint: Color = FgeColors.brand,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = tint)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            // Rows with the default tint get the dark brand title; any other tint, such as the red
            // delete row, colours the title as well.
            Text(title, color = if (tint == FgeColors.brand) FgeColors.brandDark else tint, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Color.Gray, fontSize = 13.sp)
        }
        // Only the pickers pass checked, so the tick appears on the current choice and never on
        // the main list.
        if (checked) Icon(Icons.Default.CheckCircle, "Selected", tint = FgeColors.goodGreen)
    }
}
