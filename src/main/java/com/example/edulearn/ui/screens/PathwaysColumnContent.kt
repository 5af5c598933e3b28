/*
 * Renders the body of the pathways card: a bold heading, then, for each summary and progress pair,
 * a title row with an optional earned badge, a lesson progress bar and a one-line summary of
 * lessons, tracks and capstone. The caller supplies the pairs ready-made, and nothing here fetches
 * or changes them. It is declared on ColumnScope, so it is called from inside a column, and it
 * lays out its own inner column with 12dp between entries.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.edulearn.data.network.ProgrammeProgress
import com.example.edulearn.data.network.ProgrammeSummary
import com.example.edulearn.ui.theme.FgeColors

/**
 * Pathways card content of the Skills Passport screen: one entry per active
 * pathway with its title, diploma badge, lesson progress bar and track summary.
 */
@Composable
internal fun ColumnScope.PathwaysColumnContent(
    activePathways: List<Pair<ProgrammeSummary, ProgrammeProgress>>,
) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Pathways", color = FgeColors.brandDark, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        activePathways.forEach { (prog, prg) ->
            androidx.compose.foundation.layout.Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // When the summary has no title, the raw programme_id is shown. weight(1f)
                    // gives the title the rest of the row, which pushes any badge to the end.
                    Text(prog.title ?: prog.programme_id,
                        modifier = Modifier.weight(1f),
                        color = FgeColors.brandDark,
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // The badge appears only when the progress marks the diploma as earned.
                    if (prg.diplomaEarned) {
                        Text("🎓 Earned", color = Color(0xFF1B7A3D),
                            fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Spacer(Modifier.height(6.dp))
                // The progress lambda is remembered per progress object and read as a ratio
                // clamped to 0..1, so 3 of 12 lessons gives 0.25 and 14 of 12 gives 1.
                val frac = remember(prg) { { (prg.lessonsCompleted.toFloat() / prg.totalLessons).coerceIn(0f, 1f) } }
                LinearProgressIndicator(
                    progress = frac,
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = FgeColors.brand,
                    trackColor = FgeColors.brand.copy(alpha = 0.12f),
                )
                Spacer(Modifier.height(4.dp))
                // The suffix is empty when there is no capstone or its lessonCount is zero.
                // Otherwise it reads " · capstone done" or " · capstone to go".
                val cap: String = prg.capstone?.let {
                    if (it.lessonCount > 0) " · capstone " + (if (it.complete) "done" else "to go") else ""
                } ?: ""
                // For example: "3 of 12 lessons · 1 of 4 tracks · capstone to go".
                Text("${prg.lessonsCompleted} of ${prg.totalLessons} lessons · ${prg.tracksComplete} of ${prg.totalTracks} tracks$cap",
                    color = Color.Gray, fontSize = 11.sp)
            }
        }
    }
}
