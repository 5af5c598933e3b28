/*
 * Starts the app the way a new device does and records its first screen. The local server is
 * started and its URL printed, the stored profile is cleared, and MainActivity is launched. Once
 * "Start enrolment" appears, every visible text is printed and the window is drawn into a PNG
 * file.
 */
package com.example.edulearn

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.edulearn.data.StudentProfileStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a new device does: the replacement server, then MainActivity, which opens
 * enrolment when no profile is stored. Prints the first screen's text and saves a screenshot of
 * it to target/start-screen.png (the README's start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    /**
     * Attaches to the activity launched below; the rule launches none itself.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun opensEnrolmentWithNoProfile() {
        println("Replacement server: " + TestBackend.start())
        // Without a stored profile, MainActivity opens on enrolment.
        runBlocking { StudentProfileStore.clear(ApplicationProvider.getApplicationContext<Application>()) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitUntil(20_000) { rule.onAllNodesWithText("Start enrolment").fetchSemanticsNodes().isNotEmpty() }
            // Gathers the text of every node that has a Text property. One node can hold several
            // strings, hence the flatMap.
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            println("First screen:\n  " + texts.joinToString("\n  "))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // NATIVE graphics mode makes drawing produce real pixels, so the bitmap is sized
                // to the decor view and filled by draw.
                val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bmp))
                // A relative path, so the file lands under the working directory of the test run.
                val file = File("target/start-screen.png")
                file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: " + file.absolutePath)
            }
        }
    }
}
