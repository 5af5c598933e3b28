/*
 * Shared chrome for several screens: a brand-coloured top bar with a centred title and a back
 * arrow, and three full-size notes for the loading, empty and failed states. Each note fills the
 * space it is given and centres its content there, so it stands in the place where a screen's
 * content would otherwise go.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.edulearn.ui.theme.FgeColors

// Top bar and loading / empty / failed notes shared by the library, assignments, settings,
// privacy, words and scan screens.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BrandTopBar(title: String, onBack: () -> Unit) {
    // The title, icon and container colours are set together, so the white title and arrow stay
    // readable on the brand background.
    CenterAlignedTopAppBar(
        title = { Text(title) },
        navigationIcon = { BackNavigationIcon(onBack = onBack) },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = FgeColors.brand, titleContentColor = Color.White,
            navigationIconContentColor = Color.White,
        ),
    )
}

@Composable
internal fun LoadingNote() {
    // A brand-coloured spinner centred in all of the space the parent gives.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = FgeColors.brand)
    }
}

@Composable
internal fun CenteredNote(text: String) {
    // Grey, centred text for empty states; the padding keeps long messages off the edges.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Color.Gray, textAlign = TextAlign.Center)
    }
}

@Composable
internal fun FailedNote(text: String, onRetry: () -> Unit) {
    // The failure message with a Retry button under it, both centred; Retry does nothing but call
    // the given callback.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onRetry) { Text("Retry") }
    }
}
