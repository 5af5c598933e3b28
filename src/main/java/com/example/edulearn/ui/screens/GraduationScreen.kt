/*
 * Renders a full-screen course-completion ceremony in Jetpack Compose, with animated falling
 * confetti behind it. GraduationScreen speaks a congratulation once through the supplied
 * speakAsPrincipal callback. It then lays out a pulsing crest, the mascot, the student's name and
 * course, a class card and action buttons over a vertical brand gradient. Whether a certificate
 * code is present decides three things together: an extra card row, a share button that hands a
 * text message to the system chooser, and which footer line appears. ConfettiLayer keeps its
 * random particles for as long as it stays composed and moves them all with one looping 0-to-1
 * clock that is read only while drawing.
 */
package com.example.edulearn.ui.screens

import android.content.Intent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.edulearn.ui.components.LumiMascot
import com.example.edulearn.ui.components.LumiState
import com.example.edulearn.ui.theme.FgeColors
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * Six colours, each picked with equal chance through Random.nextInt(size), so entries can be added
 * or removed without touching the particle code.
 */
private val CONFETTI_COLORS = listOf(
    Color(0xFFFFB300), Color(0xFF42A5F5), Color(0xFFEF5350),
    Color(0xFF66BB6A), Color(0xFFFFFFFF), Color(0xFFAB47BC),
)

/**
 * Completion ceremony shown when a course is finished: confetti (unless
 * animations are reduced), congratulation text, a class card, a continue
 * button and, when a certificate code is given, a share action.
 * The completion is announced in the principal's voice on open.
 */
@Composable
fun GraduationScreen(
    studentName: String,
    studentId: String,
    trackName: String,
    classYear: Int,
    speakAsPrincipal: (String) -> Unit,
    onDone: () -> Unit,
    /** Optional certificate code; when present it is shown, can be shared and is referenced for verification. */
    certificateCode: String? = null,
    reduceAnimations: Boolean = false,
) {
    // Read here during composition because the share click lambda runs outside composition and
    // cannot look up composition locals itself.
    val context = LocalContext.current

    // ── Announce on open ──────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition and not on
        // recomposition; the sentence captures studentName and trackName at that moment, and later
        // changes to them are not spoken again.
        speakAsPrincipal(
            "On behalf of Brightpath Academy, it is my honour to confer this completion on you, $studentName. " +
            "You have finished the $trackName course. " +
            "You did not give up. Remember always: there is no shame in learning — only pride. " +
            "Welcome to our alumni. Congratulations, graduate."
        )
    }

    // Children of this Box stack in declaration order, so the confetti drawn first sits behind the
    // text column.
    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(FgeColors.brandDark, FgeColors.brand))
        )
    ) {
        // When reduceAnimations is true the confetti layer is not composed at all, so its
        // transition and canvas do no work.
        if (!reduceAnimations) ConfettiLayer(Modifier.fillMaxSize())

        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            val pulse = rememberInfiniteTransition(label = "crest")
            // Scale runs from 1 to 1.06 and back, 900 ms each way; at the peak the crest box is 96
            // × 1.06 ≈ 101.8 dp, while the 56 dp icon inside keeps its size.
            val scale by pulse.animateFloat(
                1f, 1.06f,
                animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
                label = "crestPulse",
            )
            // RoundedCornerShape(50) means 50 percent corners, so on this square box the tinted
            // background is a circle.
            Box(
                modifier = Modifier.size((96 * scale).dp)
                    .background(FgeColors.Gold.copy(alpha = 0.18f), shape = RoundedCornerShape(50)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.School, null, Modifier.size(56.dp), tint = FgeColors.Gold) }

            Spacer(Modifier.height(16.dp))
            // Lumi tossing her graduation cap.
            LumiMascot(state = LumiState.CapToss, sizeDp = 56, reduceAnimations = reduceAnimations)
            Spacer(Modifier.height(4.dp))
            Text("CONGRATULATIONS", color = FgeColors.Gold, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
            Spacer(Modifier.height(6.dp))
            Text(studentName, color = Color.White, fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            Text("has completed", color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp)
            Text(trackName, color = Color.White, fontSize = 20.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text("at Brightpath Academy", color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp)

            Spacer(Modifier.height(24.dp))
            Surface(shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.1f)) {
                Column(modifier = Modifier.padding(horizontal = 22.dp, vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("CLASS OF $classYear", color = FgeColors.Gold, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("Student ID  ·  $studentId", color = Color.White, fontSize = 13.sp)
                    // The certificate row appears only when a code was passed, so the card is one
                    // line shorter without it.
                    if (certificateCode != null) {
                        Spacer(Modifier.height(4.dp))
                        Text("Certificate  ·  $certificateCode", color = Color.White, fontSize = 13.sp)
                    }
                }
            }

            Spacer(Modifier.height(32.dp))
            Button(
                onClick = onDone, shape = RoundedCornerShape(50),
                modifier = Modifier.height(50.dp).widthIn(min = 200.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = FgeColors.Gold, contentColor = FgeColors.brandDark),
            ) { Text("Continue learning") }

            // The share action needs the code to build the verification link, so it is left out
            // entirely when the code is null.
            if (certificateCode != null) {
                Spacer(Modifier.height(12.dp))
                // Shares a plain-text message with the verification link through the system chooser.
                TextButton(onClick = {
                    val verifyUrl = "https://brightpath.example/verify/$certificateCode"
                    val msg = "🎓 I completed the $trackName course at Brightpath Academy — Class of " +
                        "$classYear!\nVerify my certificate: $verifyUrl"
                    val send = Intent(Intent.ACTION_SEND).apply {
                        // The plain-text MIME type decides which apps the chooser offers.
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, "My Brightpath Academy certificate")
                        putExtra(Intent.EXTRA_TEXT, msg)
                    }
                    runCatching {
                        // runCatching drops any exception from startActivity, for example when no
                        // activity can take the chooser intent; the tap then does nothing and
                        // nothing is reported to the user.
                        context.startActivity(Intent.createChooser(send, "Share your certificate"))
                    }
                }) { Text("Share certificate") }
            }

            Spacer(Modifier.height(10.dp))
            // The footer switches between a verification hint built from the code and a fallback
            // sentence when there is no code.
            Text(
                if (certificateCode != null)
                    "Anyone can verify this at brightpath.example/verify/$certificateCode"
                else "Your certificate will appear in your records.",
                color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// ── Confetti: random particles (ConfettiParticle), drift math computed in the draw scope ─────

@Composable
private fun ConfettiLayer(modifier: Modifier) {
    // remember keeps the same 60 particles across recompositions; a new random set is made only
    // when the layer leaves composition and enters again.
    val particles = remember {
        List(60) {
            // nextFloat returns values in [0, 1), so the arguments fall in [0, 1), [5, 12), a
            // palette colour, [0.55, 1.05), [0, 1), [8, 34) and [0.8, 3.0) in that order.
            ConfettiParticle(Random.nextFloat(), Random.nextFloat() * 7f + 5f,
                CONFETTI_COLORS[Random.nextInt(CONFETTI_COLORS.size)],
                Random.nextFloat() * 0.5f + 0.55f, Random.nextFloat(),
                Random.nextFloat() * 26f + 8f, Random.nextFloat() * 2.2f + 0.8f)
        }
    }
    // t ramps linearly from 0 to 1 over 4200 ms and then starts again at 0.
    val t by rememberInfiniteTransition(label = "confetti").animateFloat(
        0f, 1f, animationSpec = infiniteRepeatable(tween(4200, easing = LinearEasing)),
        label = "confettiT",
    )
    // t is read only inside the draw lambda, so each animation frame redraws the canvas without
    // recomposing the layer.
    Canvas(modifier) {
        val w = size.width; val h = size.height
        // For each particle, (t × speed + phase) mod 1 gives its fall progress as a fraction. For
        // example, t = 0.5, speed = 0.8 and phase = 0.7 give 1.1 mod 1 = 0.1, and different speeds
        // and phases keep the particles spread out.
        particles.forEach { p ->
            val prog = (t * p.speed + p.phase) % 1f
            // Progress 0 maps to −20 px and progress near 1 maps to h + 20 px, so particles enter
            // above the top edge and leave below the bottom before wrapping. With h = 1000 and
            // progress 0.1, y = 0.1 × 1040 − 20 = 84.
            val y = prog * (h + 40) - 20
            // The sine completes swayFreq cycles as (prog + phase) runs through one unit, pushing
            // the particle up to swayAmp pixels either side of its base x.
            val wobble = sin((prog + p.phase) * p.swayFreq * 2f * PI).toFloat() * p.swayAmp
            // Base x is xFrac times the canvas width, so xFrac = 0.25 on a 400 px canvas gives 100
            // px plus the wobble; the radius is taken directly in pixels.
            drawCircle(p.color, radius = p.size, center = Offset(p.xFrac * w + wobble, y))
        }
    }
}
