/*
 * Shows a one-line title that, when wider than its box, waits, slides left once to reveal its end,
 * pauses and slides back. The full text width is measured off-screen and the box width comes from
 * onSizeChanged; their difference drives a LaunchedEffect that animates an Animatable read by the
 * Text's offset. The run restarts when the text, the overflow or the reduced-motion flag changes,
 * and does not scroll when animations are off.
 */
package dev.calnonex.offleash.ui.player

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
fun ScrollingOnceText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Accessibility: detect system animation-scale = 0 (user prefers no animation)
    val reducedMotion = remember(context) {
        try {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        } catch (_: Exception) {
            // Any failure reading the setting counts as animations enabled.
            false
        }
    }

    // Stays 0 until the first size callback, so overflow first equals the whole text width; the
    // effect restarts once the real width arrives, because overflow is one of its keys.
    var viewportWidthPx by remember { mutableStateOf(0) }
    val measurer = rememberTextMeasurer()
    // With one line and no soft wrap, this is the unwrapped width, not limited by the box.
    val textWidthPx = remember(text, style, measurer) {
        measurer.measure(
            text = text,
            style = style,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
        ).size.width
    }
    // Keyed on text, so a new title starts from a fresh offset of 0.
    val offsetPx = remember(text) { Animatable(0f) }
    // True only during the auto-scroll animation — false when at rest.
    var isScrolling by remember(text) { mutableStateOf(false) }
    // For example, text 500px in a 320px box gives 180; a narrower text gives 0 and no scroll.
    val overflow = (textWidthPx - viewportWidthPx).coerceAtLeast(0)

    LaunchedEffect(text, overflow, reducedMotion) {
        // A key change can cancel the previous run mid-scroll, so each run starts from rest.
        offsetPx.snapTo(0f)
        isScrolling = false
        if (overflow > 0 && !reducedMotion) {
            delay(700)
            isScrolling = true
            // Scroll speed: ~3px/ms, clamped to 900–4200 ms.
            val durationMs = (overflow / 3).coerceIn(900, 4200)
            offsetPx.animateTo(
                targetValue = overflow.toFloat(),
                animationSpec = tween(durationMillis = durationMs),
            )
            // Holds at the end, then returns; the scroll plays once per run and does not loop.
            delay(650)
            offsetPx.animateTo(0f, animationSpec = tween(durationMillis = 450))
            isScrolling = false
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clipToBounds()
            .onSizeChanged { viewportWidthPx = it.width },
        contentAlignment = if (overflow > 0) Alignment.CenterStart else Alignment.Center,
    ) {
        Text(
            text = text,
            modifier = Modifier
                .wrapContentWidth(unbounded = true)
                .offset { IntOffset(-offsetPx.value.roundToInt(), 0) },
            style = style,
            color = color,
            maxLines = 1,
            softWrap = false,
            // Show the "…" truncation only at rest with animations enabled;
            // clip while scrolling or when animations are off.
            overflow = if (isScrolling || reducedMotion) TextOverflow.Clip else TextOverflow.Ellipsis,
            textAlign = TextAlign.Start,
        )
    }
}
