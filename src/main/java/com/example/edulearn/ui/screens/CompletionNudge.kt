package com.example.edulearn.ui.screens

import com.example.edulearn.data.network.PackSummary

// A finished pack's title, paired with the next pack to suggest and its title.
internal data class CompletionNudge(
    val completedTitle: String,
    val nextPack: PackSummary,
    val nextTitle: String,
)
