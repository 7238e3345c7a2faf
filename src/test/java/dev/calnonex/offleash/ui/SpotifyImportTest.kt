/*
 * Drives the Spotify import screen from the Library tab. It covers a rejected album link, a
 * playlist import with its report and the opened playlist, and a long import that shows progress
 * and is cancelled. Each import clears the link field, types a link and taps Import playlist.
 */
package dev.calnonex.offleash.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpotifyImportTest : AppUiTest() {
    private fun importLink(link: String) {
        // Clearing first keeps a second import from appending to the previous link.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(link)
        rule.onNodeWithText("Import playlist").performClick()
    }

    private fun openImport() {
        skipSplash()
        rule.onNodeWithText("Library").performClick()
        await("Import from Spotify").performClick()
        await("Import playlist")
    }

    @Test
    fun pastedLinkImportsWithAReportAndOpensThePlaylist() {
        openImport()
        importLink("https://open.spotify.com/album/4offleashFridayMix0001")
        // An album link is turned away; only playlist links import.
        await("That doesn't look like a Spotify playlist link", substring = true)
        importLink("https://open.spotify.com/playlist/4offleashFridayMix0001?si=x")
        // The report counts the 7 songs of that playlist, and 7 tracks is shown again on the
        // opened playlist.
        await("Imported 7 new songs.")
        await("Midnight Ferry")
        rule.onNodeWithText("Open playlist").performClick()
        await("Shuffle play")
        await("Friday Mix")
        await("7 tracks")
    }

    @Test
    fun runningImportShowsProgressAndCancels() {
        openImport()
        importLink("https://open.spotify.com/playlist/7offleashStrangers0002")
        // Progress text containing "of 120" shows while the import is still running, so Cancel can
        // interrupt it.
        await("of 120", substring = true)
        rule.onNodeWithText("Cancel").performClick()
        await("Import playlist")
        // A cancelled import saves no playlist at all.
        assertTrue(container.localPlaylistStore.playlists.value.isEmpty())
    }
}
