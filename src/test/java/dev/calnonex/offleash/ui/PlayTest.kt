/*
 * Runs the app's UI under Robolectric through the AppUiTest base. The tests check that a tapped
 * track plays in the mini player, that track menu actions reach the queue, likes, local playlists,
 * the share sheet and radio, and that a failed play offers a working retry. Each test skips the
 * splash, acts on on-screen text, and then reads the outcome from the container's controllers,
 * polling with until where the work finishes later.
 */
package dev.calnonex.offleash.ui

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayTest : AppUiTest() {
    /**
     * Reads a fresh snapshot of the queue's video ids, in queue order, on every call.
     */
    private fun queueIds() = container.queueController.queueState.value.tracks.map { it.videoId }

    @Test
    fun tappedTrackPlaysInTheMiniPlayer() {
        skipSplash()
        tap("Paper Boats")
        until { container.queueController.queueState.value.currentTrack?.videoId == "aurora00003" }
        // The mini player: the track's artwork (described by its title) and its buttons.
        rule.onNodeWithContentDescription("Paper Boats").assertExists()
        rule.onNodeWithContentDescription("Next").assertExists()
        // The current track is aurora00003 yet the queue starts at aurora00002, so a tapped track
        // plays inside a list that begins before it.
        assertEquals("aurora00002", queueIds().first())
    }

    @Test
    fun trackMenuActions() {
        skipSplash()
        await("Quick picks")
        // With the server down nothing resolves, so the queue stays where the actions put it.
        serverDown {
            pick("Northern Lights", "Play next")
            pick("Verano Eterno", "Add to queue")
            pick("Field Days", "Play next")
            // Trace: Play next gives [aurora00002]; Add to queue appends mirasol0001; Field Days
            // with Play next goes right after the head, ahead of the appended track.
            assertEquals(listOf("aurora00002", "copper00001", "mirasol0001"), queueIds())
        }
        pick("Lantern", "Like")
        assertTrue(container.likeController.isLiked("lenabr00001"))
        pick("Lantern", "Save to playlist")
        rule.onNode(hasSetTextAction()).performTextInput("Road mix")
        rule.onNodeWithText("Create").performClick()
        until {
            container.localPlaylistStore.playlists.value.any { p -> p.name == "Road mix" && p.tracks.map { it.videoId } == listOf("lenabr00001") }
        }
        pick("Lantern", "Share")
        // The share goes through a chooser, so the send intent and its text sit inside the started
        // intent's EXTRA_INTENT.
        val shared = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        assertEquals("Lantern — Lena Brook\nhttps://music.youtube.com/watch?v=lenabr00001", shared?.getStringExtra(Intent.EXTRA_TEXT))
        pick("Pine & Ash", "Start radio")
        // Radio replaces the queue, with the seed first and more tracks after it.
        until { queueIds().size > 1 && queueIds().first() == "jonahp00001" }
    }

    @Test
    fun errorSnackbarTriesAgain() {
        skipSplash()
        await("Quick picks")
        serverDown {
            tap("Northern Lights")
            await("Try again")
        }
        rule.onNodeWithText("Try again").performClick()
        until { container.player.currentMediaItem?.mediaId == "aurora00002" }
        // Once the server answers again, the retry plays the track and leaves no named error.
        assertEquals(null, container.queueController.namedError.value)
    }
}
