/*
 * Exercises Library: local playlists created, renamed, opened and deleted through the name dialog
 * and the track menus; a playlist seeded straight into localPlaylistStore and then played; and the
 * ordering and removal of liked songs. Assertions read the store's playlists and the queue state
 * that the UI changes.
 */
package dev.calnonex.offleash.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import dev.calnonex.offleash.core.model.Track
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest : AppUiTest() {
    private val store get() = container.localPlaylistStore
    private val queue get() = container.queueController.queueState.value

    /** Types [name] into the open name dialog; [confirm] is refused while the name is blank. */
    private fun name(name: String, confirm: String) {
        val field = rule.onNode(hasSetTextAction())
        field.performTextClearance()
        // With the field cleared to blank, the confirm button must be disabled; typing a name
        // enables it again.
        rule.onNodeWithText(confirm).assertIsNotEnabled()
        field.performTextInput(name)
        rule.onNodeWithText(confirm).performClick()
    }

    @Test
    fun playlistsAreCreatedRenamedOpenedAndDeleted() {
        skipSplash()
        rule.onNodeWithText("Library").performClick()
        await("No playlists yet.")
        rule.onNodeWithText("New playlist").performClick()
        name("Road mix", "Create")
        more("Road mix")
        rule.onNodeWithText("Rename").performClick()
        name("Night mix", "Rename")
        tap("Night mix")
        await("Shuffle play")
        back()
        more("Night mix")
        rule.onNodeWithText("Delete").performClick()
        await("No playlists yet.")
        // Deleting the last playlist must empty the store, not only the screen.
        assertEquals(emptyList<Any>(), store.playlists.value)
    }

    @Test
    fun localPlaylistPlaysAndShufflePlays() {
        val ids = listOf("aurora00002", "copper00001", "mirasol0001")
        // The store is filled before any UI reads it, so the playlist already exists when Library
        // opens.
        runBlocking {
            val pl = store.createPlaylist("Seeded")
            ids.forEach { store.addTrack(pl.id, Track(it, it, listOf("A"), null, null, null, 200, null)) }
        }
        skipSplash()
        rule.onNodeWithText("Library").performClick()
        tap("Seeded")
        await("3 tracks")
        // hasText matches the full text by default, so this finds Play and not Shuffle play.
        rule.onNode(hasText("Play")).performClick()
        until { queue.tracks.map { it.videoId } == ids && queue.currentIndex == 0 && !queue.isShuffled }
        rule.onNodeWithText("Shuffle play").performClick()
        // Shuffle play sets the flag, while the listed order stays the seeded order.
        until { queue.isShuffled && queue.tracks.map { it.videoId } == ids }
    }

    @Test
    fun likedSongsListNewestFirstPlayAndLeaveOnUnlike() {
        // A row's top edge in root coordinates, used to compare where rows sit on screen.
        fun top(title: String) = await(title).fetchSemanticsNode().boundsInRoot.top
        skipSplash()
        await("Quick picks")
        pick("Northern Lights", "Like")
        pick("Lantern", "Like")
        rule.onNodeWithText("Library").performClick()
        await("Liked songs")
        // Lantern was liked last, so sitting higher shows the list runs newest first.
        assertTrue(top("Lantern") < top("Northern Lights"))
        tap("Northern Lights")
        // Tapping a row queues the whole liked list, newest first, and starts at the tapped row,
        // index 1.
        until { queue.tracks.map { it.videoId } == listOf("lenabr00001", "aurora00002") && queue.currentIndex == 1 }
        pick("Northern Lights", "Unlike")
        val menu = hasContentDescription("More options for Northern Lights")
        // Unliking removes the row: its menu button leaves the tree, while Lantern stays.
        until { rule.onAllNodes(menu).fetchSemanticsNodes().isEmpty() }
        await("Lantern")
    }
}
