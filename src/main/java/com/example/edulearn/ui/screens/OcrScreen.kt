/*
 * Takes a preview photo from the camera, runs text recognition on it off the main thread, and
 * shows and speaks the result. The camera callback stores the new bitmap and resets text and
 * failed. The effect keyed on the bitmap then reads the picture and fills both values in. The
 * layout picks one of five messages from picture, text and failed in a fixed order. BoardReader
 * copies the bitmap's pixels into an image Tesseract accepts, reads English text and tidies the
 * lines.
 */
package com.example.edulearn.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.edulearn.ui.theme.FgeColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.sourceforge.tess4j.Tesseract
import java.awt.image.BufferedImage

/**
 * "Scan on board": a picture of the board from the camera, its text recognised, shown and read
 * aloud; retake for another.
 */
@Composable
fun OcrScreen(onBackClick: () -> Unit, speakText: (String) -> Unit) {
    var picture by remember { mutableStateOf<Bitmap?>(null) }
    // Null means not read yet; an empty string means the read failed or found nothing, and failed
    // tells the two apart.
    var text by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { shot ->
        // A cancelled camera gives null and keeps the last reading.
        if (shot != null) { picture = shot; text = null; failed = false }
    }

    LaunchedEffect(picture) {
        val shot = picture ?: return@LaunchedEffect
        // Recognition runs on the Default dispatcher; any exception it throws becomes null instead
        // of escaping the effect.
        val read = withContext(Dispatchers.Default) { runCatching { BoardReader.read(shot) }.getOrNull() }
        // A failed read still sets text to an empty string rather than null, so the spinner stops
        // and the failure branch takes over.
        failed = read == null
        text = read.orEmpty()
        // Only non-blank text is spoken automatically; the Read aloud button below follows the
        // same rule.
        if (!read.isNullOrBlank()) speakText(read)
    }

    Scaffold(containerColor = FgeColors.softBg, topBar = { BrandTopBar("Scan the board", onBackClick) }) { inner ->
        Column(
            Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            picture?.let {
                Image(it.asImageBitmap(), "Picture of the board", Modifier.fillMaxWidth().heightIn(max = 240.dp))
            }
            // Copied to a local so the smart cast from the null checks holds in the branches and
            // in the button below.
            val shown = text
            // Branches are tested in order: no picture, still reading, failed, nothing found, then
            // the text; failed must come before the blank check because a failure also leaves text
            // empty.
            when {
                picture == null -> Text("Take a picture of the board and I'll read it to you.", color = Color.Gray)
                shown == null -> CircularProgressIndicator(color = FgeColors.brand)
                failed -> Text("Couldn't read this picture.", color = Color(0xFFB4502F))
                shown.isBlank() -> Text("No text found — try again closer to the board.", color = Color.Gray)
                else -> Text(shown, fontSize = 20.sp, lineHeight = 28.sp, color = FgeColors.brandDark)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Null is the only input the TakePicturePreview contract takes; a new shot
                // replaces the picture and restarts the reading.
                Button(
                    onClick = { camera.launch(null) },
                    colors = ButtonDefaults.buttonColors(containerColor = FgeColors.brand),
                ) {
                    Icon(Icons.Default.CameraAlt, null)
                    Text(if (picture == null) " Take picture" else " Retake")
                }
                if (!shown.isNullOrBlank()) {
                    OutlinedButton(onClick = { speakText(shown) }) {
                        Icon(Icons.Default.VolumeUp, null)
                        Text(" Read aloud")
                    }
                }
            }
        }
    }
}

/** Text recognition with Tesseract (tess4j over the system's libtesseract and its English data). */
internal object BoardReader {
    /**
     * Folder holding the Tesseract training data, including the English data named below;
     * recognition reads it from this path.
     */
    private const val TESSDATA = "/usr/share/tesseract-ocr/5/tessdata"

    /**
     * Copies the bitmap's packed ARGB pixels row by row into an RGB image of the same size, which
     * drops the alpha byte. It then builds a new Tesseract instance for this call and runs it.
     */
    fun read(bitmap: Bitmap): String {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, w, h, pixels, 0, w)
        // Raw output "  Hello   world \n\n 2 + 2 " becomes "Hello world\n2 + 2": each line is
        // trimmed, inner whitespace runs collapse to one space, and empty lines are removed.
        val tesseract = Tesseract().apply {
            setDatapath(TESSDATA)
            setLanguage("eng")
        }
        // Lines are kept; runs of spaces inside a line are not.
        return tesseract.doOCR(image).lines().map { it.trim().replace(Regex("\\s+"), " ") }
            .filter { it.isNotEmpty() }.joinToString("\n")
    }
}
