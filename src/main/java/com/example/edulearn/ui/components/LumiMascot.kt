/*
 * Shows the mascot for a state as a Lottie animation from a raw resource, or as an emoji when no
 * resource matches or animations are reduced. The resource id is looked up once per state, and 0
 * means there is no asset. The emoji fallback either stays still or pulses and sways without end.
 * Its speed and size of motion depend on `state.excited`.
 */
package com.example.edulearn.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition

/**
 * Lumi renders the mascot for a given [LumiState].
 *
 * It looks up `res/raw/<state.rawName>`; if that resource doesn't exist, or animations are
 * reduced, it renders an emoji placeholder instead of the Lottie animation.
 */
@Composable
fun LumiMascot(
    state: LumiState,
    modifier: Modifier = Modifier,
    sizeDp: Int = 96,
    reduceAnimations: Boolean = false
) {
    val context = LocalContext.current
    // Keyed only on `state`, so the lookup reruns when the state changes. `getIdentifier` returns
    // 0 for an unknown name, and any exception is also mapped to 0, which leaves one "no asset"
    // value for the check below.
    val resId = remember(state) {
        runCatching {
            context.resources.getIdentifier(state.rawName, "raw", context.packageName)
        }.getOrDefault(0)
    }

    Box(modifier = modifier.size(sizeDp.dp), contentAlignment = Alignment.Center) {
        // Reduced animations win even when an asset exists, so the emoji path handles both cases.
        if (resId != 0 && !reduceAnimations) {
            val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(resId))
            LottieAnimation(
                composition = composition,
                modifier = Modifier.size(sizeDp.dp),
                iterations = if (state.loops) LottieConstants.IterateForever else 1
            )
        } else {
            // Emoji placeholder when no Lottie asset exists or animations are reduced.
            LumiPlaceholder(state, sizeDp, animated = !reduceAnimations)
        }
    }
}

@Composable
private fun LumiPlaceholder(state: LumiState, sizeDp: Int, animated: Boolean) {
    // Idle, Welcome, Listening and EncouragingNod have no entry here, so they fall through to the
    // parrot.
    val emoji = when (state) {
        LumiState.Sleeping -> "😴"
        LumiState.WaveGoodbye -> "👋"
        LumiState.HighFive -> "🙌"
        LumiState.ThumbsUp -> "👍"
        LumiState.Clapping -> "👏"
        LumiState.ConfettiDance -> "🎉"
        LumiState.CapToss -> "🎓"
        LumiState.Thinking -> "🤔"
        LumiState.ShowingAnswer -> "👀"
        LumiState.ReadingAlong -> "📖"
        else -> "🦜"
    }

    // Returning before the transition is created means no infinite animation runs in the static
    // case.
    if (!animated) {
        // The glyph is sized to 62% of the box, so the default 96 gives 59.52sp.
        Text(
            text = emoji,
            fontSize = (sizeDp * 0.62).sp,
            textAlign = TextAlign.Center
        )
        return
    }

    val transition = rememberInfiniteTransition(label = "lumi")
    // Excited states pulse from 1 to 1.18 in 360 ms and reverse, a 720 ms cycle, while the others
    // reach only 1.06 over 1100 ms.
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (state.excited) 1.18f else 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = if (state.excited) 360 else 1100),
            repeatMode = RepeatMode.Reverse
        ),
        label = "lumiScale"
    )
    // The sway runs from -9° to 9° in 320 ms when excited, or ±3° over 1500 ms. Its timing differs
    // from the pulse, so the two motions drift out of step.
    val wobble by transition.animateFloat(
        initialValue = if (state.excited) -9f else -3f,
        targetValue = if (state.excited) 9f else 3f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = if (state.excited) 320 else 1500),
            repeatMode = RepeatMode.Reverse
        ),
        label = "lumiWobble"
    )

    Text(
        text = emoji,
        fontSize = (sizeDp * 0.62).sp,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .scale(scale)
            .rotate(wobble)
    )
}
