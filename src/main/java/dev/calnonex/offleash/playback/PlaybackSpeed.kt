package dev.calnonex.offleash.playback

import kotlin.math.abs

/** Lowest / highest speeds; [playbackParametersFor] clamps to them. */
internal const val MIN_PLAYBACK_SPEED: Float = 0.5f
internal const val MAX_PLAYBACK_SPEED: Float = 2.0f

/** The tap-to-cycle steps, ascending. */
internal val PLAYBACK_SPEED_STEPS: List<Float> =
    listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

/**
 * Clamp the requested speed to [MIN_PLAYBACK_SPEED]..[MAX_PLAYBACK_SPEED]
 * (NaN or non-positive -> 1.0) and build the speed/pitch pair.
 * `preservePitch` true -> pitch 1.0; false -> pitch follows speed
 * (chipmunk at 2x, rumble at 0.5x).
 */
internal fun playbackParametersFor(speed: Float, preservePitch: Boolean): SpeedPitch {
    // The NaN check is needed because coerceIn passes NaN through unchanged.
    val safe = if (speed.isNaN() || speed <= 0f) 1.0f
    else speed.coerceIn(MIN_PLAYBACK_SPEED, MAX_PLAYBACK_SPEED)
    val pitch = if (preservePitch) 1.0f else safe
    return SpeedPitch(safe, pitch)
}

/** The step closest to [speed], after clamping. */
internal fun nearestSpeedStep(speed: Float): Float {
    val s = playbackParametersFor(speed, preservePitch = true).speed
    // On a tie minBy keeps the first, lower step: 0.625 maps to 0.5.
    return PLAYBACK_SPEED_STEPS.minBy { abs(it - s) }
}

/** Display label: `1×`, `1.5×`, `0.75×`. */
internal fun formatPlaybackSpeed(speed: Float): String {
    // Whole speeds drop the decimal, so 2.0 prints as "2". Others keep their digits, so 0.75 stays
    // "0.75".
    val rounded = if (speed == speed.toInt().toFloat()) speed.toInt().toString()
    else speed.toString().trimEnd('0').trimEnd('.')
    return "${rounded}\u00D7"
}

/** The speed and pitch handed to the player. */
internal data class SpeedPitch(val speed: Float, val pitch: Float)

/** The chosen playback speed and whether the pitch stays put at that speed. */
data class SpeedUiState(val speed: Float, val preservePitch: Boolean)
