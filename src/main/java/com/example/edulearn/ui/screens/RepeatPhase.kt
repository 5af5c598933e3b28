package com.example.edulearn.ui.screens

// Steps of the repeat-after-me exercise.
internal enum class RepeatPhase { PROMPTING, NEED_MIC, READY, HOLDING, CHECKING, HEARD_GOOD, HEARD_RETRY, DONE_NO_STT }
