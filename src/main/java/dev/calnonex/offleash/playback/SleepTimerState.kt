/*
 * Holds a timed deadline or an end-of-track flag; either one arms the timer.
 */
package dev.calnonex.offleash.playback

internal data class SleepTimerState(
    val deadlineMs: Long? = null,
    val endOfTrack: Boolean = false,
    val requestedMinutes: Int = 0
) {
    val isArmed: Boolean get() = deadlineMs != null || endOfTrack
}
