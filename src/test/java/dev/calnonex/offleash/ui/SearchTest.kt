/*
 * Searches the stub catalogue through the Search screen, covering a blank query, a results filter
 * chip, a rotation, paging and a retry after a failure. The search helper types into the text
 * field and presses the IME action. Typing also starts a debounced search, so the tests move the
 * Compose main clock 1 000 ms forward to get past it.
 */
package dev.calnonex.offleash.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest : AppUiTest() {
    private fun search(query: String) {
        skipSplash()
        rule.onNodeWithText("Search").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    @Test
    fun blankQueryStaysIdleAndTypingSearches() {
        // A query of only spaces shows the idle hint instead of searching.
        search("   ")
        rule.mainClock.advanceTimeBy(1_000)
        await("Search for songs, albums, artists and playlists.")
        rule.onNode(hasSetTextAction()).performTextReplacement("aurora")
        rule.mainClock.advanceTimeBy(1_000)
        await("Songs")
        await("Northern Lights")
        chip("Artists").performClick()
        // The artist row's subtitle carries more than the count, so the text is matched as a
        // substring.
        await("1.2M subscribers", substring = true)
    }

    @Test
    fun queryAndResultsOutliveARotation() {
        search("aurora")
        await("Northern Lights")
        // Recreating the activity stands in for a rotation.
        rule.activityRule.scenario.recreate()
        // Past the debounce that the recreated screen runs with its query.
        rule.mainClock.advanceTimeBy(1_000)
        await("Northern Lights")
    }

    @Test
    fun loadMoreAppendsTheNextPage() {
        search("aurora")
        // The typed query's debounced search runs too; past it, the chip row no longer changes
        // under the tap.
        rule.mainClock.advanceTimeBy(1_000)
        await("Northern Lights")
        chip("Songs").performClick()
        await("Slow Tide")
        // Afterglow is only awaited after this scroll, so it must come from the page loaded when
        // the list scrolls.
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("Slow Tide"))).performScrollToIndex(1)
        await("Afterglow")
    }

    @Test
    fun failedSearchIsRetried() {
        // Only the first search runs with the server down; the retry outside the block reaches it.
        serverDown {
            search("aurora")
            await("Try again")
        }
        rule.onNodeWithText("Try again").performClick()
        await("Northern Lights")
    }
}
