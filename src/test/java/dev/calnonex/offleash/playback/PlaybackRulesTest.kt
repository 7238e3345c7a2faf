/*
 * Tests the decision functions behind playback, each called with plain values and no player: the
 * client-context ladder and its probe verdicts, the window probe, the prefetch choice and its
 * freshness, player-error recovery, sleep timer arithmetic, speed and pitch, and the splash gate.
 * Robolectric supplies the Android classes used here, such as PlaybackException, Uri and the
 * system clock that SplashGate reads.
 */
package dev.calnonex.offleash.playback

import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import dev.calnonex.offleash.core.api.YoutubeiContexts.ANDROID_MUSIC
import dev.calnonex.offleash.core.api.YoutubeiContexts.ANONYMOUS_ROAD
import dev.calnonex.offleash.core.api.YoutubeiContexts.IOS
import dev.calnonex.offleash.core.api.YoutubeiContexts.WEB_REMIX
import dev.calnonex.offleash.playback.PlayerErrorRecoveryAction.FALLBACK_TO_STREAM
import dev.calnonex.offleash.playback.PlayerErrorRecoveryAction.RE_RESOLVE_IO
import dev.calnonex.offleash.playback.PlayerErrorRecoveryAction.RE_RESOLVE_REFUSED
import dev.calnonex.offleash.playback.PlayerErrorRecoveryAction.SKIP_TO_NEXT
import dev.calnonex.offleash.playback.PlayerErrorRecoveryAction.SURFACE_ERROR
import java.io.IOException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** The rules playback rests on: ladder, window probe, prefetch, recovery, sleep timer, speed. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    @Test fun ladderWalksTheRoadAndHandsOverAtTheLimit() {
        // Indexes 0 to 2 give ANDROID_MUSIC, WEB_REMIX and IOS from the anonymous road, and index
        // 3 also gives ANDROID_MUSIC.
        assertEquals(listOf(ANDROID_MUSIC, WEB_REMIX, IOS, ANDROID_MUSIC), (0..3).map { ladderContextFor(it, ANONYMOUS_ROAD, ANDROID_MUSIC) })
        // A negative index on a two-entry road gives its first entry, IOS.
        assertEquals(IOS, ladderContextFor(-2, listOf(IOS, WEB_REMIX), ANDROID_MUSIC))
        // A 206 proceeds even at the pair limit; a 403 below the limit, or no status at zero,
        // re-resolves; no status at the limit hands the stream to the player anyway.
        assertEquals(LadderAction.PROCEED, ladderProbeVerdict(LADDER_MAX_PAIRS, 206))
        assertEquals(LadderAction.RE_RESOLVE, ladderProbeVerdict(LADDER_MAX_PAIRS - 1, 403))
        assertEquals(LadderAction.RE_RESOLVE, ladderProbeVerdict(0, null))
        assertEquals(LadderAction.HAND_TO_PLAYER_ANYWAY, ladderProbeVerdict(LADDER_MAX_PAIRS, null))
    }

    @Test fun windowProbeDescendsOnlyOn403() {
        // A 206 marks the winner; a 403 descends at step 2 of 4 but stops at step 3; a 500 or no
        // status stops.
        assertEquals(WindowAction.WINNER, windowProbeVerdict(3, 4, 206))
        assertEquals(WindowAction.DESCEND, windowProbeVerdict(2, 4, 403))
        assertEquals(WindowAction.STOP, windowProbeVerdict(3, 4, 403))
        assertEquals(WindowAction.STOP, windowProbeVerdict(0, 4, 500))
        assertEquals(WindowAction.STOP, windowProbeVerdict(0, 4, null))
    }

    @Test fun prefetchVerdicts() {
        val a = track("a")
        val b = track("b")
        // The next track is a candidate unless it is missing or is the current track itself.
        assertEquals(b, prefetchCandidate(a, b))
        assertNull(prefetchCandidate(a, a))
        assertNull(prefetchCandidate(a, null))
        // TAKE needs the same track, the flag off and the last value no more than
        // PREFETCH_MAX_AGE_MS above the one before it; a set flag, a gap over the limit or a
        // negative gap resolves fresh.
        assertEquals(PrefetchConsume.TAKE, prefetchConsumeVerdict(b, b, false, 0L, PREFETCH_MAX_AGE_MS))
        assertEquals(PrefetchConsume.RESOLVE_FRESH, prefetchConsumeVerdict(b, b, true, 0L, 0L))
        assertEquals(PrefetchConsume.RESOLVE_FRESH, prefetchConsumeVerdict(b, b, false, 5L, 0L))
        // b.copy() equals b but is a different instance, and it is refused, so the match is by
        // identity.
        assertEquals(PrefetchConsume.RESOLVE_FRESH, prefetchConsumeVerdict(b, b.copy(), false, 0L, 0L))
        assertEquals(PrefetchConsume.RESOLVE_FRESH, prefetchConsumeVerdict(b, b, false, 0L, PREFETCH_MAX_AGE_MS + 1))
        assertEquals(PrefetchConsume.RESOLVE_FRESH, prefetchConsumeVerdict(b, b, false, 0L, -1L))
        // At a duration of 200000 ms a position of 140000 is due and one millisecond earlier is
        // not; a position past the end or a zero duration is never due.
        assertTrue(prefetchDueByPosition(200_000L, 140_000L))
        assertFalse(prefetchDueByPosition(200_000L, 139_999L))
        assertFalse(prefetchDueByPosition(200_000L, 200_001L))
        assertFalse(prefetchDueByPosition(0L, 0L))
    }

    @Test fun recoveryDecisions() {
        // Defaults describe a streamed, non-local error with no fallback or refusal yet, no IO
        // attempts, a next track, no skips and three queued tracks.
        fun decide(code: Int, status: Int? = null, local: Boolean = false, fallback: Boolean = false,
                   refused: Boolean = false, io: Int = 0, next: Boolean = true, skips: Int = 0) =
            playerErrorRecoveryDecision(code, status, local, fallback, refused, io, next, skips, queueSize = 3)
        val io = PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
        // A 403 on a local file falls back to streaming once; after that fallback it surfaces the
        // error.
        assertEquals(FALLBACK_TO_STREAM, decide(io, 403, local = true))
        assertEquals(SURFACE_ERROR, decide(io, 403, local = true, fallback = true))
        // A first 403 re-resolves as refused; after a refusal, IO re-resolves continue while
        // attempts stay below MAX_STREAM_RECOVERY_ATTEMPTS.
        assertEquals(RE_RESOLVE_REFUSED, decide(io, 403))
        assertEquals(RE_RESOLVE_IO, decide(io, 403, refused = true, io = MAX_STREAM_RECOVERY_ATTEMPTS - 1))
        // With attempts used up, one earlier skip still allows skipping, while two skips or no
        // next track surface the error.
        assertEquals(SKIP_TO_NEXT, decide(io, io = MAX_STREAM_RECOVERY_ATTEMPTS, skips = 1))
        assertEquals(SURFACE_ERROR, decide(io, io = MAX_STREAM_RECOVERY_ATTEMPTS, skips = 2))
        assertEquals(SURFACE_ERROR, decide(io, io = MAX_STREAM_RECOVERY_ATTEMPTS, next = false))
        // A malformed container surfaces at once.
        assertEquals(SURFACE_ERROR, decide(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED))
        // An error that arrives while a resolve is in flight counts as stale.
        assertTrue(playerErrorIsStale(resolveInFlight = true))
        val http = HttpDataSource.InvalidResponseCodeException(
            403, null, null, emptyMap(), DataSpec(Uri.parse("https://x.googlevideo.com/v")), ByteArray(0))
        // The 403 is found two causes deep, and a plain IOException gives no status.
        assertEquals(403, httpStatusFromCauseChain(RuntimeException(IOException(http))))
        assertNull(httpStatusFromCauseChain(IOException("reset")))
    }

    @Test fun sleepTimerHelpers() {
        // Zero minutes is raised to one, so the deadline is 1000 + 60000 = 61000.
        val timed = sleepTimerTimed(0, nowMs = 1_000L)
        assertEquals(SleepTimerState(deadlineMs = 61_000L, requestedMinutes = 1), timed)
        // At 60000 there are 1000 ms left, and past the deadline the remainder stays at zero.
        assertEquals(1_000L, sleepTimerRemainingMs(timed, 60_000L))
        assertEquals(0L, sleepTimerRemainingMs(timed, 99_000L))
        assertFalse(sleepTimerShouldPause(timed, 60_999L))
        // It pauses exactly at the deadline and not a millisecond before.
        assertTrue(sleepTimerShouldPause(timed, 61_000L))
        // The end-of-track timer is armed and stops at track end, but never pauses by clock.
        assertTrue(sleepTimerShouldStopAtTrackEnd(sleepTimerEndOfTrack()) && sleepTimerEndOfTrack().isArmed)
        assertFalse(sleepTimerShouldPause(sleepTimerEndOfTrack(), Long.MAX_VALUE))
        // 61001 ms shows as 1:02, so partial seconds round up.
        assertEquals("1:02", formatSleepTimerRemaining(61_001L))
    }

    @Test fun speedHelpers() {
        // Speed is clamped to 0.5 to 2.0 and NaN gives 1.0; pitch follows speed unless it is
        // preserved, in which case it stays 1.0.
        assertEquals(SpeedPitch(2.0f, 2.0f), playbackParametersFor(3f, preservePitch = false))
        assertEquals(SpeedPitch(0.5f, 1.0f), playbackParametersFor(0.1f, preservePitch = true))
        assertEquals(SpeedPitch(1.0f, 1.0f), playbackParametersFor(Float.NaN, preservePitch = false))
        // Snaps to the nearest step: 0.625 sits midway and goes down to 0.5, and 1.3 goes to 1.25.
        assertEquals(0.5f, nearestSpeedStep(0.625f))
        assertEquals(1.25f, nearestSpeedStep(1.3f))
        // Whole speeds drop their decimals.
        assertEquals(listOf("2×", "0.75×"), listOf(formatPlaybackSpeed(2f), formatPlaybackSpeed(0.75f)))
    }

    @Test fun splashOnceShownLastsItsDwell() {
        // Before markShown it shows only when there is no media item; after markShown it shows
        // even with one until 3800 ms have passed.
        assertFalse(SplashGate.shouldShow(hasMediaItem = true))
        assertTrue(SplashGate.shouldShow(hasMediaItem = false))
        SplashGate.markShown()
        assertTrue(SplashGate.shouldShow(hasMediaItem = true))
        ShadowSystemClock.advanceBy(Duration.ofMillis(3_800L))
        assertFalse(SplashGate.shouldShow(hasMediaItem = false))
    }
}
