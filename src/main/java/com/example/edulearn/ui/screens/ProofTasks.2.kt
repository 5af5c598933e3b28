package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.edulearn.ui.theme.FgeColors

// ---- scenario substitution -------------------------------------------------
// Only {name} is substituted; a null template becomes an empty string.
private fun proofTaskHostSub(firstName: String, s: String?): String =
    (s ?: "").replace("{name}", firstName)

@Composable
private fun ProofHeader(
    badge: String,
    instruction: String,
    color: Color = FgeColors.brand,
) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // A 999.dp corner radius is larger than any height this chip reaches, so both ends round
        // fully into a pill. The fill is the text colour at 12% alpha.
        Surface(shape = RoundedCornerShape(999.dp), color = color.copy(alpha = 0.12f)) {
            // The surrounding spaces give the horizontal inset, since only vertical padding is
            // set.
            Text(
                "  PROVE IT  ·  $badge  ",
                Modifier.padding(vertical = 6.dp),
                color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            instruction, color = FgeColors.brandDark, fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 23.sp,
        )
    }
}

@Composable
private fun ScenarioCard(text: String) {
    // Blank text, including the empty string that a null template yields, draws no card at all
    // rather than an empty box.
    if (text.isBlank()) return
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF6F7FB)),
    ) {
        Text(text, Modifier.padding(16.dp), color = Color(0xFF33415A), fontSize = 14.sp, lineHeight = 20.sp)
    }
}
