package dev.calnonex.offleash.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.playback.QueueUiState
import dev.calnonex.offleash.ui.components.formatDuration

/** Thin-at-rest scrubber track thickness, dp. */
internal const val SCRUBBER_RESTING_THICKNESS_DP = 3

/** Swollen scrubber track thickness while the thumb is held for scrubbing, dp. */
internal const val SCRUBBER_DRAGGING_THICKNESS_DP = 7

/** Touch-affordance height for the scrubber, dp. */
internal const val SCRUBBER_TOUCH_TARGET_DP = 44

/** Track thickness in dp: swollen while the thumb is held for scrubbing, thin otherwise. */
internal fun scrubberTrackThicknessDp(dragging: Boolean): Int =
    if (dragging) SCRUBBER_DRAGGING_THICKNESS_DP else SCRUBBER_RESTING_THICKNESS_DP

/** Formats the remaining time (duration minus position, coerced at zero) with a leading `-`. */
internal fun remainingTimeLabel(durationMs: Long, positionMs: Long): String {
    // Clamped at zero so a position past the duration shows no negative time. Integer division
    // drops partial seconds: 185500 ms minus 60000 ms leaves 125500 ms, which becomes 125 seconds.
    val remainingSeconds = ((durationMs - positionMs).coerceAtLeast(0L)) / 1000L
    return "-${formatDuration(remainingSeconds.toInt())}"
}

/** Single next queue track, omitted when repeating the current track. */
internal fun upNextTrack(queueState: QueueUiState): Track? =
    if (queueState.repeatMode == RepeatMode.ONE) null else queueState.nextTrack

/** Thin-at-rest scrubber style; swells while dragging. Input comes from a transparent slider drawn on top. */
@Composable
internal fun PlayerScrubber(
    value: Float,
    dragging: Boolean,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val progressColor = MaterialTheme.colorScheme.primary
    val trackColor = MaterialTheme.colorScheme.surfaceVariant
    Box(modifier = modifier.fillMaxWidth().height(SCRUBBER_TOUCH_TARGET_DP.dp)) {
        Canvas(modifier = Modifier.fillMaxWidth().height(SCRUBBER_TOUCH_TARGET_DP.dp)) {
            val thicknessPx = scrubberTrackThicknessDp(dragging).dp.toPx()
            val centreY = size.height / 2f
            drawLine(
                color = trackColor,
                start = Offset(0f, centreY),
                end = Offset(size.width, centreY),
                strokeWidth = thicknessPx,
            )
            // Clamped so the progress line and thumb never leave the track width.
            val progressX = size.width * value.coerceIn(0f, 1f)
            drawLine(
                color = progressColor,
                start = Offset(0f, centreY),
                end = Offset(progressX, centreY),
                strokeWidth = thicknessPx,
            )
            // The thumb radius scales with the track: 3 dp at rest gives 4.8 dp, and 7 dp while
            // dragging gives 11.2 dp.
            drawCircle(
                color = progressColor,
                radius = thicknessPx * 1.6f,
                center = Offset(progressX, centreY),
            )
        }
        // Every part is transparent, disabled states included, so only the Canvas drawing is ever
        // visible.
        val sliderColors = SliderDefaults.colors(
            thumbColor = Color.Transparent,
            activeTrackColor = Color.Transparent,
            inactiveTrackColor = Color.Transparent,
            disabledThumbColor = Color.Transparent,
            disabledActiveTrackColor = Color.Transparent,
            disabledInactiveTrackColor = Color.Transparent,
        )
        // Declared after the Canvas so it sits on top and receives the drag gestures. Its value is
        // clamped like the drawn progress so the input and the visuals agree on the same 0..1
        // position.
        Slider(
            value = value.coerceIn(0f, 1f),
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            valueRange = 0f..1f,
            onValueChangeFinished = onValueChangeFinished,
            colors = sliderColors,
        )
    }
}
