package com.example.edulearn.data.network

/** A single authored choice in a branching dialogue node. */
data class DialogueChoice(
    val text: String,
    val to: String? = null,
    val weight: Int? = null,
)
