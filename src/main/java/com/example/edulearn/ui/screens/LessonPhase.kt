package com.example.edulearn.ui.screens

// The phases a lesson moves through.
internal enum class LessonPhase { MEET_TUTOR, INTRO, ACTIVITY, PROOF_TASK, PREVIEW_ONLY, COMPLETE }
