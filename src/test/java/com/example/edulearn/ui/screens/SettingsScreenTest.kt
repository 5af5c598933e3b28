/*
 * Renders the settings screen against a view model signed in through the shared test base, clicks
 * its text nodes, and then checks what reached the profile store on the device, the view model and
 * the server.
 */
package com.example.edulearn.ui.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.edulearn.data.StudentProfileStore
import com.example.edulearn.data.network.ApiClient
import com.example.edulearn.data.network.AuthLoginRequest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsScreenTest : ScreenTest() {

    @Test
    fun teachingLanguageAndReducedAnimationsAreSaved() {
        val (_, vm) = signedIn()
        compose.setContent { SettingsScreen(vm, {}, {}, {}, {}) }
        compose.onNodeWithText("Teaching language").performClick()
        compose.onNodeWithText("🇪🇸 Spanish").performClick()
        // Waits for the confirmation text before reading the store, since the language is saved
        // asynchronously after the click.
        until { compose.onAllNodesWithText("Tutor will now speak in Spanish.").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("es", runBlocking { StudentProfileStore.get(app) }?.teachingLanguageCode)
        compose.onNodeWithText("🇪🇸 Spanish").assertExists()
        compose.onNodeWithText("Reduce animations").performClick()
        // Each poll reads the first value the store's flow emits, while until keeps running the
        // looper and the compose clock so the save can finish.
        until { runBlocking { StudentProfileStore.observeReduceAnimations(app).first() } }
        assertTrue(vm.reduceAnimations.value)
    }

    @Test
    fun deletingTheAccountLeadsBackToEnrolment() {
        val (id, vm) = signedIn()
        var enrolment = 0
        compose.setContent { SettingsScreen(vm, {}, {}, {}, onEnrolment = { enrolment++ }) }
        compose.onNodeWithText("Delete account").performClick()
        // Compose finds text by exact match unless asked for a substring, so "Delete" finds only
        // the confirming button and not "Delete account".
        compose.onNodeWithText("Delete").performClick()
        until { enrolment == 1 }
        assertNull(runBlocking { StudentProfileStore.get(app) })
        val login = runCatching { runBlocking { ApiClient.apiService.authLogin(AuthLoginRequest(id, "pw-$id")) } }
        // Passes whether the login call throws, as an HTTP error does, or returns a reply whose
        // status is not success.
        assertTrue(login.isFailure || login.getOrNull()?.status != "success")
    }
}
