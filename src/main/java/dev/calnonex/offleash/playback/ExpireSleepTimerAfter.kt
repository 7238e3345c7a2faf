package dev.calnonex.offleash.playback

import android.os.SystemClock

import kotlinx.coroutines.delay

private suspend fun QueueController.expireSleepTimerAfter(state: SleepTimerState) {
    // Converts minutes to milliseconds, so 15 minutes waits 900_000 ms.
    delay(state.requestedMinutes * 60_000L)
    // Expire only if the current timer state still calls for a pause.
    if (sleepTimerShouldPause(_sleepTimerState.value, SystemClock.elapsedRealtime())) expireSleepTimer()
}
