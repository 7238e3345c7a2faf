/*
 * Opens album, artist and playlist pages and checks what their buttons do to the queue, read
 * through queueController's state and polled with until. Play all must queue the page's tracks in
 * page order from index 0. Shuffle then sets the shuffle flag while the listed tracks keep that
 * order. A paged playlist must load every page before Play all, and Back must collapse the full
 * player before it pops the page.
 */
package dev.calnonex.offleash.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailTest : AppUiTest() {
    private val queue get() = container.queueController.queueState.value
    /**
     * The one node with a vertical scroll range is the screen's list, and scrolling goes through
     * it because rows off screen are not composed.
     */
    private val list get() = rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))

    /** Scrolls the screen's list to the row [text] and opens it. */
    private fun open(text: String) {
        list.performScrollToNode(hasText(text))
        // The text can also match nodes without a click action, so the match is narrowed to
        // clickable ones and the first is taken.
        rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    private fun playAllThenShuffle(ids: List<String>) {
        list.performScrollToNode(hasText("Play all"))
        rule.onNodeWithText("Play all").performClick()
        // Play all must give the page's ids in order, start at index 0 and leave shuffle off.
        until { queue.tracks.map { it.videoId } == ids && queue.currentIndex == 0 && !queue.isShuffled }
        rule.onNodeWithText("Shuffle").performClick()
        // After Shuffle, the flag is set while the queue's track list still reads in page order.
        until { queue.isShuffled && queue.tracks.map { it.videoId } == ids }
    }

    @Test
    fun albumPlaysAllAndShuffles() {
        skipSplash()
        await("Quick picks")
        open("Glass Rivers")
        await("Second album, brighter and faster.")
        // The album's four tracks in the order the page lists them.
        playAllThenShuffle(listOf("aurora00005", "aurora00006", "aurora00007", "aurora00008"))
    }

    @Test
    fun artistPlaysItsSongs() {
        skipSplash()
        await("Quick picks")
        open("Aurora Vale")
        await("Songs")
        // The artist's songs in the order the page lists them, which is not the order of their
        // ids.
        playAllThenShuffle(listOf("aurora00002", "aurora00005", "aurora00003", "aurora00006", "aurora00004"))
    }

    @Test
    fun playlistLoadsMorePagesAndPlaysThemAll() {
        skipSplash()
        await("Moods & genres").performClick()
        await("Chill").performClick()
        tap("Every Song, Ever")
        await("Intro (Dawn)")
        // Each scroll to the end brings the footer into view, which loads the next page.
        until { runCatching { list.performScrollToNode(hasText("Outro (Shutdown)")) }.isSuccess }
        list.performScrollToNode(hasText("Play all"))
        rule.onNodeWithText("Play all").performClick()
        // All pages together give 25 tracks, and the queue must end with lenabr00001.
        until { queue.tracks.size == 25 }
        assertEquals("lenabr00001", queue.tracks.last().videoId)
    }

    @Test
    fun backCollapsesThePlayerOverAPageThenPopsThePage() {
        skipSplash()
        await("Quick picks")
        open("Glass Rivers")
        val blurb = "Second album, brighter and faster."
        await(blurb)
        list.performScrollToNode(hasText("Play all"))
        rule.onNodeWithText("Play all").performClick()
        // The mini player is matched by the label of its click action.
        rule.onNode(SemanticsMatcher("mini player") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Open the full player" })
            .performClick()
        await("Now playing")
        // The first Back only collapses the full player; the album page with its blurb is still
        // underneath.
        back()
        until { rule.onAllNodes(hasText("Now playing")).fetchSemanticsNodes().isEmpty() }
        await(blurb)
        // The second Back pops the page back to Home, and the full player stays closed.
        back()
        await("Quick picks")
        until { rule.onAllNodes(hasText(blurb)).fetchSemanticsNodes().isEmpty() }
        assertFalse(rule.onAllNodes(hasText("Now playing")).fetchSemanticsNodes().isNotEmpty())
    }
}
