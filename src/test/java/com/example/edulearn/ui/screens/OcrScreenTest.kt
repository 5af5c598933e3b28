/*
 * Checks the OCR screen from tap to speech, using a picture drawn in the JVM. board renders black
 * text with java.awt and copies the pixels into an Android Bitmap. A registry provided through
 * LocalActivityResultRegistryOwner answers every launch at once with that bitmap, so "Take
 * picture" goes straight to recognition. The test then waits for speakText and checks the spoken
 * text, the shown text and the Retake button.
 */
package com.example.edulearn.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.app.ActivityOptionsCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage

class OcrScreenTest : ScreenTest() {

    /** The board: black words on white, drawn with java.awt and handed over as the camera's picture. */
    private fun board(text: String): Bitmap {
        // Set before any AWT graphics are created, so drawing needs no display.
        System.setProperty("java.awt.headless", "true")
        val img = BufferedImage(900, 160, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, img.width, img.height)
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            color = Color.BLACK; font = Font("DejaVu Sans", Font.BOLD, 56)
            // With a 56-point font, a baseline at y 105 in a 160-pixel-high image keeps the
            // letters, descenders included, inside the canvas.
            drawString(text, 30, 105); dispose()
        }
        // getRGB fills px row by row with the width as stride, 900 × 160 = 144000 packed ARGB
        // ints, which is the layout createBitmap reads.
        val px = IntArray(img.width * img.height)
        img.getRGB(0, 0, img.width, img.height, px, 0, img.width)
        return Bitmap.createBitmap(px, img.width, img.height, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun readsTheBoardAndSpeaksIt() {
        val shot = board("PLANTS NEED WATER")
        val camera = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Dispatches the shot synchronously under the launch's request code, so the
                // screen's result callback fires while the click is handled.
                override fun <I, O> onLaunch(
                    requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?,
                ) { dispatchResult(requestCode, shot) }
            }
        }
        val spoken = mutableListOf<String>()
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides camera) {
                OcrScreen(onBackClick = {}, speakText = { spoken += it })
            }
        }
        compose.onNodeWithText("Take picture", substring = true).performClick()
        // Recognition can run well past the click, so this waits up to 30 seconds for the first
        // spoken text.
        compose.waitUntil(30_000) { spoken.isNotEmpty() }
        assertEquals(listOf("PLANTS NEED WATER"), spoken)
        compose.onNodeWithText("PLANTS NEED WATER").assertExists()
        compose.onNodeWithText("Retake", substring = true).assertExists()
    }
}
