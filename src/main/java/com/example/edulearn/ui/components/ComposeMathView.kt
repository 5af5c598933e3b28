package com.example.edulearn.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Shows a lesson's math text (plain or TeX-style, e.g. `$$ 1 + 1 $$`) as large type: the
 * delimiters are dropped and the usual operator commands become their symbols.
 */
@Composable
fun ComposeMathView(text: String, fontSize: Float, modifier: Modifier = Modifier) {
    val shown = remember(text) { mathToPlain(text) }
    Text(shown, modifier = modifier, fontSize = fontSize.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
}

private val FRAC = Regex("""\\frac\{([^{}]*)\}\{([^{}]*)\}""")

internal fun mathToPlain(tex: String): String =
    tex.replace("$", "")
        .replace("\\left", "").replace("\\right", "")
        .replace(FRAC, "$1/$2")
        .replace("\\times", "×").replace("\\div", "÷").replace("\\cdot", "·")
        .replace("\\pm", "±").replace("\\le", "≤").replace("\\ge", "≥")
        .trim()
