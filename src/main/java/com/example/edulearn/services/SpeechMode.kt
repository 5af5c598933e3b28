package com.example.edulearn.services

/** What a line is spoken for: teaching in the student's dialect, or pronunciation in a fixed English voice. */
enum class SpeechMode { TEACHING, PRONUNCIATION }
