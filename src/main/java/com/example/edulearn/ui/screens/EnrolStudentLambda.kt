package com.example.edulearn.ui.screens

import com.example.edulearn.data.AgeBand
import com.example.edulearn.data.StudentProfile
import com.example.edulearn.ui.viewmodels.EduViewModel

/** Delegates to [EduViewModel.enrolStudent]. */
fun enrolStudentLambda(
    viewModel: EduViewModel,
): suspend (String, AgeBand, List<String>, String, String, String, String, String) -> StudentProfile =
    { firstName, ageBand, knownLanguages, pin, preferredTeachLanguage, accountPassword, accountEmail, legalName ->
        viewModel.enrolStudent(
            firstName,
            ageBand,
            knownLanguages,
            pin,
            preferredTeachLanguage,
            accountPassword,
            accountEmail,
            legalName,
        )
    }
