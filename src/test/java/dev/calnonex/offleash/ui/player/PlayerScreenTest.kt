/*
 * Tests the full player screen against a StubServer that this class starts itself. System
 * properties point the app's origin at that server and let Robolectric bind the real
 * PlaybackService. openPlayer brings each test to a paused track with the full player open. Each
 * test then works one control and reads the result from the queue controller or the media3 player.
 * The until helper advances the main looper's fake clock in small steps so the player's threads
 * can progress, and unbind releases the media controller so the next test starts a fresh session.
 */
package dev.calnonex.offleash.ui.player

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.media3.common.Player
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import dev.calnonex.offleash.MainActivity
import dev.calnonex.offleash.OffleashApp
import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.stubs.StubServer
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The full player, opened from the mini player of a Quick picks track, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The container is read from the running application on each access; current is null when no
     * track is current.
     */
    private val container get() = (rule.activity.application as OffleashApp).container
    private val controller get() = container.queueController
    private val current get() = controller.queueState.value.currentTrack?.videoId

    /** Moves the fake clock (the player's threads wait on it) until [done]. */
    private fun until(done: () -> Boolean) {
        // A 30 s wall-clock limit; a timeout reports the playback state in its message.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: ${controller.playbackState.value}" }
            // Each step moves the main looper 10 ms of fake time and sleeps 5 ms of real time, so
            // work on other threads can post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        rule.waitForIdle()
    }

    /**
     * True when at least one node matches, without failing when none does.
     */
    private fun shows(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun click(description: String) = rule.onNodeWithContentDescription(description).performClick()

    /**
     * Splash away, Northern Lights played from Quick picks, the mini player tapped open, then
     * paused. Robolectric's audio sink plays tracks through faster than the clock, so repeat ONE
     * holds each track current.
     */
    @Before
    fun openPlayer() {
        // The logo is tapped only if the splash is still up.
        if (shows(hasContentDescription("Calnonex logo"))) rule.onAllNodes(hasContentDescription("Calnonex logo")).onFirst().performClick()
        controller.setRepeatMode(RepeatMode.ONE)
        until { shows(hasText("Northern Lights")) }
        rule.onAllNodes(hasText("Northern Lights")).onFirst().performClick()
        // Waiting for a known duration matters because seekTo divides by it.
        until { controller.playbackState.value.let { it.isPlaying && it.durationMs > 0 && !it.isBuffering } }
        // The mini player has no unique text, so it is found by the label of its click action.
        rule.onNode(SemanticsMatcher("mini player") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Open the full player" })
            .performClick()
        until { shows(hasText("Now playing")) }
        // Held over several steps: an end reported just before the pause restarts the track.
        var pausedSteps = 0
        until {
            if (controller.playbackState.value.isPlaying) controller.pausePlayback()
            // Paused means not ENDED, playWhenReady off and nothing resolving.
            val paused = container.player.run { playbackState != Player.STATE_ENDED && !playWhenReady } && !controller.playbackState.value.isResolving
            // Any step that is not paused resets the count, so 20 paused steps in a row are
            // needed, about 200 ms of fake time.
            pausedSteps = if (paused) pausedSteps + 1 else 0
            pausedSteps >= 20
        }
    }

    /** Unbinding ends the PlaybackService, so the next test's session may take the same id. */
    @After
    fun unbind() {
        // The future may be null; then nothing is released.
        container.mediaControllerFuture?.get()?.release()
        // Idling the main looper lets the release run before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun seekTo(positionMs: Long) {
        // The slider takes a fraction of the duration: 60 000 ms of a 240 000 ms track gives 0.25.
        val fraction = positionMs.toFloat() / controller.playbackState.value.durationMs
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(fraction) }
        // The position must land within 5 ms of the target.
        assertEquals(positionMs.toDouble(), controller.playbackState.value.positionMs.toDouble(), 5.0)
    }

    @Test
    fun scrubberSeeksAndShowsTheTimeLeft() {
        seekTo(60_000)
        val state = controller.playbackState.value
        // The label computed from the new position must be on screen.
        assertTrue(shows(hasText(remainingTimeLabel(state.durationMs, state.positionMs))))
    }

    @Test
    fun nextAndPreviousMoveThroughTheQueue() {
        val index = controller.queueState.value.currentIndex
        click("Next")
        assertEquals(index + 1, controller.queueState.value.currentIndex)
        click("Previous")
        assertEquals(index, controller.queueState.value.currentIndex)
    }

    @Test
    fun repeatCyclesAndShuffleReachTheQueue() {
        for (mode in listOf(RepeatMode.OFF, RepeatMode.ALL, RepeatMode.ONE)) {
            // The button's description names the current mode. Starting from ONE, set in
            // openPlayer, the clicks give OFF, then ALL, then ONE again.
            click("Repeat: ${controller.queueState.value.repeatMode.name.lowercase()}")
            assertEquals(mode, controller.queueState.value.repeatMode)
        }
        click("Shuffle: off")
        assertTrue(controller.queueState.value.isShuffled)
        rule.onNodeWithContentDescription("Shuffle: on").assertExists()
    }

    @Test
    fun queueRowJumpsToItsTrack() {
        click("Queue")
        // The player is drawn last, so its queue is the last list on screen.
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("Field Days"))
        // Clickable Field Days rows may also exist outside the player, so the last one is taken.
        rule.onAllNodes(hasText("Field Days") and hasClickAction()).onLast().performClick()
        // copper00001 is the Field Days track.
        assertEquals("copper00001", current)
    }

    @Test
    fun speedReachesThePlayer() {
        rule.onNodeWithText("1×").performClick()
        rule.onNodeWithText("1.5×").performClick()
        until { container.player.playbackParameters.speed == 1.5f }
        // Pitch stays at 1.0 with the speed change.
        assertEquals(1.0f, container.player.playbackParameters.pitch)
    }

    @Test
    fun sleepTimerArmsShowsTimeLeftAndCancels() {
        click("Sleep timer")
        rule.onNodeWithText("15 minutes").performClick()
        rule.waitForIdle()
        // The countdown reads 15:00 right after arming.
        assertTrue(shows(hasText("15:00")))
        assertTrue(controller.sleepTimerState.value.isArmed)
        click("Sleep timer")
        rule.onNodeWithText("Cancel timer").performClick()
        // Disarming is polled because it shows up in the state later.
        until { !controller.sleepTimerState.value.isArmed }
    }

    @Test
    fun syncedLyricsFollowThePosition() {
        click("Lyrics")
        // Each pair is a position and the lyric line expected at it.
        for ((ms, line) in listOf(15_000L to "I hold my breath and count to ten", 28_000L to "In a language I knew back then")) {
            seekTo(ms)
            until { shows(hasText(line)) }
            // The line at the current position is drawn bold.
            assertTrue(bold(line))
        }
        // A line away from the current position is not bold.
        assertFalse(bold("Northern lights, northern lights"))
    }

    private fun bold(line: String): Boolean {
        val layouts = mutableListOf<TextLayoutResult>()
        // The action fills the list; single() fails unless exactly one layout came back.
        rule.onNodeWithText(line).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().layoutInput.style.fontWeight == FontWeight.Bold
    }

    companion object {
        private lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubServer().start()
            // The app reads this property to reach the stub server instead of its usual origin.
            System.setProperty("offleash.origin", server.origin)
            // Robolectric then binds AppContainer's MediaController to the real PlaybackService.
            System.setProperty("robolectric.bindRealServices", "true")
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }
}
