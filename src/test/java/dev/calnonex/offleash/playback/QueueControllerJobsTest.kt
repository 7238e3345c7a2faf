/*
 * Drives the app's real playback stack through the AppContainer that OffleashApp builds. Before
 * any Application exists, the origin is pointed at StubServer and real services are bound, so the
 * MediaController reaches PlaybackService. Each test starts tracks through queueController or the
 * session controller, then polls with runUntil, which advances the main looper's fake clock while
 * the player and IO threads run in real time. Assertions read the player, the queue and stream
 * state, and stores such as recents and preferences. After each test the session controller is
 * released, so the service ends before the next test builds its own session.
 */
package dev.calnonex.offleash.playback

import android.os.Looper
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.data.AppPreferences
import dev.calnonex.offleash.data.RangeInterceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Playback's jobs, through the AppContainer the app builds, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class QueueControllerJobsTest {
    /**
     * Class-level hooks: the properties must be set before Robolectric creates the first test's
     * Application, and cleared afterwards so later classes start without them.
     */
    companion object {
        @JvmStatic @BeforeClass fun origin() = pointAppAtStubs()
        @JvmStatic @AfterClass fun noOrigin() = unpointApp()
    }

    /** Unbinding ends the PlaybackService, so the next test's session may take the same id. */
    @After fun unbind() {
        // The controller binds asynchronously, so waiting here keeps release off a null, even in a
        // test that never touched the session.
        runUntil { container.mediaController != null }
        container.mediaController!!.release()
        // Idling the main looper lets the unbind and the service teardown run before the next test
        // begins.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Getters rather than stored values, because each test gets a fresh Application and so a fresh
     * container.
     */
    private val container get() = app.container
    private val controller get() = container.queueController
    private val player get() = container.player
    private fun album(id: String) = container.client.album(id).tracks
    /**
     * Null while paused or not yet playing, so waiting on it shows the item both loaded and
     * started, not merely that it was queued.
     */
    private fun playingId() = player.currentMediaItem?.mediaId.takeIf { player.isPlaying }

    @Test fun playsAListThroughTheResolvedStream() {
        val tracks = album("MPREb_northern_lights")
        controller.playTracks(tracks, 1)
        // The start index is 1, so the second album track must be the one playing.
        runUntil { playingId() == tracks[1].videoId }
        val url = player.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertTrue(url, url.startsWith("https://rr1---sn-offleash.googlevideo.com/videoplayback?id=${tracks[1].videoId}"))
        // A freshly resolved stream is given the first rung of the stream window ladder.
        assertEquals(RangeInterceptor.STREAM_WINDOW_LADDER[0], container.streamWindows.windowFor(url))
        assertEquals(1, controller.queueState.value.currentIndex)
        // With index 1 current, nextTrack is the element after it, tracks[2].
        assertEquals(tracks[2], controller.queueState.value.nextTrack)
        // The whole track, not only its first byte window.
        assertEquals(tracks[1].durationSeconds!! * 1_000L, player.duration)
        // Recents update on their own timing after playback starts, so the check polls instead of
        // asserting at once.
        runUntil { container.recentsStore.recents().value.firstOrNull() == tracks[1] }
    }

    @Test fun nextPreviousRepeatAndShuffleFromTheAppAndTheSession() {
        val tracks = album("MPREb_northern_lights")
        runUntil { container.mediaController != null }
        val session = container.mediaController!!
        // Repeat one, from the session: a track here can run to its end within a few steps of the
        // fake clock, and the queue then moves on only at the commands below.
        session.repeatMode = Player.REPEAT_MODE_ONE
        // Waits for the mode set on the session to reach the queue state before playing, so the
        // later steps don't race the setting.
        runUntil { controller.queueState.value.repeatMode == RepeatMode.ONE }
        controller.playTracks(tracks, 1)
        runUntil { playingId() == tracks[1].videoId }
        controller.next()
        runUntil { playingId() == tracks[2].videoId }
        controller.previous()
        runUntil { playingId() == tracks[1].videoId }
        // The session must offer seek-to-next for the session-side commands below to reach the
        // queue.
        assertTrue(session.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        session.seekToNext()
        runUntil { playingId() == tracks[2].videoId }
        session.seekToPrevious()
        runUntil { playingId() == tracks[1].videoId }
        session.seekToNext()
        runUntil { playingId() == tracks[2].videoId }
        // The session's controller hears the player's state, not only the item id.
        runUntil { session.isPlaying && session.playbackState == Player.STATE_READY && session.mediaMetadata.title == tracks[2].title }
        controller.setShuffle(true)
        runUntil { session.shuffleModeEnabled }
        session.pause()
        runUntil { !player.playWhenReady && !session.isPlaying }
        // Stop leaves the player idle; the play after it must prepare again and resume the same
        // item, tracks[2].
        session.stop()
        runUntil { player.playbackState == Player.STATE_IDLE }
        session.play()
        runUntil { playingId() == tracks[2].videoId }
    }

    /**
     * Resolving this track ends in a named error instead of playback.
     */
    @Test fun refusedTrackNamesItsErrorAndRetries() {
        val refused = album("MPREb_pine_and_ash").first { it.videoId == "jonahp00004" }
        controller.playTracks(listOf(refused), 0)
        runUntil { controller.namedError.value != null }
        // Once the error is named, the controller must no longer report itself as resolving.
        assertFalse(controller.playbackState.value.isResolving)
        controller.retryCurrent()
        // retryCurrent clears the old error at once, so the error awaited next comes from the
        // retry itself, which diagnostics must also log.
        assertNull(controller.namedError.value)
        runUntil { controller.namedError.value != null }
        assertTrue(container.playbackDiagnostics.lines().any { "retry for track jonahp00004" in it })
    }

    @Test fun radioQueuesTheSeedAndItsRelatedTracks() {
        val seed = album("MPREb_field_days").first()
        controller.startRadio(seed)
        runUntil { playingId() == seed.videoId }
        val queue = controller.queueState.value.tracks
        assertEquals(seed, queue.first())
        // Equal set and list sizes mean no video id appears twice in the radio queue.
        assertTrue(queue.size > 1 && queue.map { it.videoId }.toSet().size == queue.size)
    }

    @Test fun autoplayContinuesPastTheEndOfTheQueue() {
        val intro = album("MPREb_northern_lights").first { it.videoId == "aurora00001" }
        controller.playTracks(listOf(intro), 0)
        // The queue started with one track, so index 1 with a different id playing shows that
        // autoplay appended a track and moved on to it.
        runUntil { controller.queueState.value.currentIndex == 1 && playingId() != null && playingId() != intro.videoId }
        assertEquals(controller.queueState.value.currentTrack!!.videoId, playingId())
    }

    @Test fun downloadedCopyPlaysInsteadOfTheStream() {
        val intro = album("MPREb_northern_lights").first { it.videoId == "aurora00001" }
        // The download finishes before playback starts, so the controller can find the local copy.
        assertNotNull(container.downloadManager.runDownload(intro))
        controller.playTracks(listOf(intro), 0)
        runUntil { playingId() == intro.videoId }
        // A file URI shows the downloaded copy was chosen over a resolved stream.
        assertEquals("file", player.currentMediaItem!!.localConfiguration!!.uri.scheme)
    }

    @Test fun sleepTimerPausesAtItsDeadline() {
        val tracks = album("MPREb_northern_lights")
        controller.playTracks(tracks, 1)
        runUntil { playingId() != null }
        // Steps of one second of fake time let the deadline pass in a few iterations; once it
        // fires, playWhenReady is false and the timer is no longer armed.
        controller.setSleepTimer(1)
        runUntil(stepMs = 1_000L) { !player.playWhenReady }
        assertFalse(controller.sleepTimerState.value.isArmed)
    }

    @Test fun speedAndPitchApplyAndPersist() {
        controller.setSpeed(1.5f)
        controller.setPreservePitch(false)
        // With pitch no longer kept, pitch follows speed, so both are 1.5; both setters also write
        // through to the preferences read back below.
        assertEquals(PlaybackParameters(1.5f, 1.5f), player.playbackParameters)
        val saved = AppPreferences.fromContext(app)
        assertEquals(1.5f, saved.playbackSpeed)
        assertFalse(saved.keepPitchAtSpeed)
    }
}
