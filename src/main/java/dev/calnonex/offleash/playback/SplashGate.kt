package dev.calnonex.offleash.playback

import android.os.SystemClock

/**
 * Whether the launch splash shows: once per process, and not when the player already holds a
 * track (the UI was rebuilt while music played). Once shown it keeps answering true for its whole
 * dwell, so a recomposition does not cut it short.
 */
object SplashGate {
    /** The splash's dwell, as OffleashRoot waits it. */
    private const val DWELL_MS = 3_800L

    /** When the splash was first shown (elapsedRealtime), or null before that. */
    @Volatile private var shownAtMs: Long? = null

    fun shouldShow(hasMediaItem: Boolean): Boolean {
        val shownAt = shownAtMs ?: return !hasMediaItem
        return SystemClock.elapsedRealtime() - shownAt < DWELL_MS
    }

    fun markShown() {
        if (shownAtMs == null) shownAtMs = SystemClock.elapsedRealtime()
    }
}
