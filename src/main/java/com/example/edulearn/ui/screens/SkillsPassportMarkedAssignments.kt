/*
 * Renders a heading followed by one row per submission, in the order of the given list. Each row
 * takes its icon, tint and score color from the submission's passed flag. It turns the assignment
 * id into a readable title and formats the submission time as a local date. It reads only the
 * submission fields and keeps no state of its own.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.edulearn.data.AssignmentStore
import com.example.edulearn.ui.theme.FgeColors

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Lists the marked assignments of the Skills Passport with their pass state, tutor, date and score. */
@Composable
internal fun ColumnScope.SkillsPassportMarkedAssignments(markedAssignments: List<AssignmentStore.Submission>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Assignments marked",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            color = FgeColors.brandDark,
        )
        // An empty list leaves only the heading, and repeated submissions appear as repeated rows.
        for (sub in markedAssignments) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The null contentDescription makes the icon decorative to accessibility services,
                // so pass state is carried by the icon shape and the colors.
                Icon(
                    if (sub.passed) Icons.Default.CheckCircle else Icons.Default.Description,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (sub.passed) FgeColors.goodGreen else Color.Gray,
                )
                Spacer(Modifier.width(10.dp))
                // Weight 1f gives the title column all remaining width, which pushes the score to
                // the row's right edge.
                Column(Modifier.weight(1f)) {
                    // Hyphens become spaces and only the first character is uppercased, so
                    // "intro-to-python" becomes "Intro to python".
                    Text(
                        sub.assignmentId.replace('-', ' ').replaceFirstChar { it.uppercase() },
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = FgeColors.brandDark,
                    )
                    // The time is held in seconds, and multiplying by 1000L gives Date its
                    // milliseconds as a Long. The output is the day, abbreviated month name and
                    // four-digit year in the device locale.
                    val dateStr = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
                        .format(Date(sub.submittedAtEpochSec * 1000L))
                    Text("${sub.tutorLabel} · $dateStr", fontSize = 11.sp, color = Color.Gray)
                }
                // The score is always shown out of 5, in green when passed and in a fixed darker
                // color otherwise.
                Text(
                    "${sub.score}/5",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (sub.passed) FgeColors.goodGreen else Color(0xFF8A6D00),
                )
            }
        }
    }
}
