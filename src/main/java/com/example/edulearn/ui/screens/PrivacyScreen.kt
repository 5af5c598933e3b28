/*
 * Renders a fixed privacy notice as a scrolling column of bold headings, each followed by its body
 * text, in the order the pairs appear in the list.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.edulearn.ui.theme.FgeColors

/** A plain notice of what the app keeps on the device and what it sends. */
@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    Scaffold(containerColor = FgeColors.softBg, topBar = { BrandTopBar("Privacy", onBack) }) { inner ->
        Column(
            Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each pair is split into heading and body; the column's 12 dp spacing falls between
            // every text, headings and bodies alike.
            PRIVACY_NOTICE.forEach { (heading, body) ->
                Text(heading, color = FgeColors.brandDark, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text(body, fontSize = 14.sp, lineHeight = 20.sp)
            }
        }
    }
}

/**
 * Heading-to-body pairs shown exactly as written. Nothing here checks them against what the app
 * stores or sends, so this text has to be edited by hand when that changes.
 */
private val PRIVACY_NOTICE = listOf(
    "On this device" to "Your profile (first name, age band, languages, Student ID), your written " +
        "pieces and their scores, and downloaded lessons are kept on this device.",
    "What is sent" to "Your progress and the events of your lessons go to the school's server so " +
        "your teachers and your passport stay up to date. Events carry counts and flags — never " +
        "your name, email or PIN.",
    "Speech" to "Listening and speaking use the device's own speech services. When you learn in " +
        "a language other than English, the tutor's lines are sent to a translation service.",
    "Your choice" to "You can delete your account at any time in Settings.",
)
