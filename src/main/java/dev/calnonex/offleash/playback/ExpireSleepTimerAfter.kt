package dev.calnonex.offleash.playback

import android.os.SystemClock

import kotlinx.coroutines.delay

internal suspend fun QueueController.expireSleepTimerAfter(state: SleepTimerState) {
    // Waits out the time left to the deadline, so a timer armed earlier still fires on time.
    delay(sleepTimerRemainingMs(state, SystemClock.elapsedRealtime()) ?: return)
    // Expire only if the current timer state still calls for a pause.
    if (sleepTimerShouldPause(_sleepTimerState.value, SystemClock.elapsedRealtime())) expireSleepTimer()
}
