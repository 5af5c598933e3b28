/*
 * Registers the student's account with the server using their stored profile, device ID and
 * password, then keeps the returned token both in memory and in persisted session storage. Any
 * refusal reaches the caller as an IllegalStateException with the server's message when one
 * exists.
 */
package com.example.edulearn.ui.viewmodels

import android.app.Application

import com.example.edulearn.data.StudentProfile
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.network.AuthHolder
import com.example.edulearn.data.network.AuthRegisterRequest
import retrofit2.HttpException

internal suspend fun EduViewModel.enrolStudentAuth(
    profile: StudentProfile,
    deviceId: String,
    password: String,
    app: Application
) {
    val resp = try {
        api.authRegister(
            AuthRegisterRequest(
                studentId = profile.studentId,
                deviceId = deviceId,
                firstName = profile.firstName,
                ageBand = profile.ageBand.code,
                languageCodes = profile.languageCodes,
                password = password,
                fullName = profile.legalName,
                email = profile.email
            )
        )
    } catch (e: HttpException) {
        // A refused registration (e.g. 409, the Student ID is taken) arrives as an HTTP error.
        throw IllegalStateException(httpErrorMessage(e) ?: "Could not complete enrolment.")
    }
    // Only a success status that also carries a token counts; a success reply without a token is
    // treated as a failure.
    if (resp.status == "success" && resp.data?.token != null) {
        AuthHolder.token = resp.data.token
        StudentProfileStore.setSession(app, resp.data.token)
    } else {
        throw IllegalStateException(resp.message ?: "Could not complete enrolment.")
    }
}
