/*
 * Sends a login request with the student id trimmed and upper-cased, so " ab12 " becomes "AB12";
 * the password is sent unchanged.
 */
package com.example.edulearn.ui.viewmodels

import com.example.edulearn.data.network.AuthLoginRequest
import com.example.edulearn.data.network.AuthResponse

internal suspend fun EduViewModel.fetchAuthResponse(studentId: String, password: String): AuthResponse =
    api.authLogin(AuthLoginRequest(studentId.trim().uppercase(), password))
