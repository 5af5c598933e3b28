/*
 * Tells the server about a newly enrolled student by sending profile fields and the device ID;
 * this never throws to its caller.
 */
package com.example.edulearn.ui.viewmodels

import android.util.Log

import com.example.edulearn.data.StudentProfile
import com.example.edulearn.data.network.StudentCreateRequest

internal suspend fun EduViewModel.enrolStudentCreate(profile: StudentProfile, deviceId: String) {
    try {
        api.createStudent(
            StudentCreateRequest(
                studentId = profile.studentId,
                deviceId = deviceId,
                firstName = profile.firstName,
                ageBand = profile.ageBand.code,
                languageCodes = profile.languageCodes
            )
        )
    } catch (e: Exception) {
        // Any failure, offline included, is only logged, so enrolment continues with the local
        // profile.
        Log.w("EduViewModel", "createStudent failed (offline-first; local profile retained): ${e.message}")
    }
}
