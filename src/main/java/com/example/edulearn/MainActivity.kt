package com.example.edulearn

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.core.content.ContextCompat
import com.example.edulearn.ui.screens.AppNavigation
import com.example.edulearn.ui.viewmodels.EduViewModel

/** The launcher: one view model for the whole app, and the navigation graph as its content. */
class MainActivity : ComponentActivity() {
    private val viewModel: EduViewModel by viewModels()

    // Speech input (word practice, the lesson's repeat step) needs the microphone; a refusal
    // shows there as the recognizer's permission error.
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
        setContent {
            MaterialTheme {
                AppNavigation(
                    viewModel,
                    speakText = { viewModel.speakText(it) },
                    setDialect = { viewModel.setDialect(it) },
                    // The TTS engine's own screen for installing a missing voice.
                    installTtsData = {
                        runCatching { startActivity(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)) }
                    }
                )
            }
        }
    }
}
