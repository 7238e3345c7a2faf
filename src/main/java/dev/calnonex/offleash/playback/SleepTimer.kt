/*
 * Builds sleep timer states, either a fixed deadline or a stop at track end, and checks them
 * against a current time that the caller passes in.
 */
package dev.calnonex.offleash.playback

val SLEEP_TIMER_MINUTE_OPTIONS = listOf(5, 10, 15, 30, 45, 60)

internal fun sleepTimerTimed(minutes: Int, nowMs: Long): SleepTimerState {
    // Zero or negative minutes become 1, so 0 gives a deadline 60,000 ms ahead.
    val safeMinutes = minutes.coerceAtLeast(1)
    return SleepTimerState(deadlineMs = nowMs + safeMinutes * 60_000L, requestedMinutes = safeMinutes)
}

internal fun sleepTimerEndOfTrack(): SleepTimerState =
    SleepTimerState(endOfTrack = true)

/**
 * Null when no deadline is set, as in end-of-track mode.
 */
internal fun sleepTimerRemainingMs(state: SleepTimerState, nowMs: Long): Long? =
    state.deadlineMs?.let { (it - nowMs).coerceAtLeast(0L) }

internal fun sleepTimerShouldPause(state: SleepTimerState, nowMs: Long): Boolean =
    state.deadlineMs?.let { nowMs >= it } ?: false

internal fun sleepTimerShouldStopAtTrackEnd(state: SleepTimerState): Boolean =
    state.endOfTrack

internal fun formatSleepTimerRemaining(remainingMs: Long): String {
    // Round up to whole seconds so the display never shows 0:00 while time remains.
    val totalSeconds = (remainingMs.coerceAtLeast(0L) + 999L) / 1_000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return "%d:%02d".format(minutes, seconds)
}
