package com.example.edulearn.ui.screens

// A pick's feedback: which option the learner tapped, and if it was the right one.
internal data class Feedback(val picked: String, val correct: Boolean)
