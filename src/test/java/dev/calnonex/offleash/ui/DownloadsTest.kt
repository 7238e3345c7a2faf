/*
 * Drives downloads through the track menu and Settings, polling DownloadManager's records for each
 * track's state. serverDown stops StubServer around a block, so what still happens inside it shows
 * what works offline and what fails. The last test runs a whole cycle: download, read the count in
 * Settings, delete from the downloads screen, download two and delete all, then fail one with the
 * server down and retry it.
 */
package dev.calnonex.offleash.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.calnonex.offleash.data.DownloadState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Downloads from the track menu, their offline playback, the auto-download of liked tracks, and
 * Settings' storage readout with the downloads screen.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest : AppUiTest() {
    /**
     * Null when the track has no record; otherwise the state of the first record with that id.
     */
    private fun state(videoId: String) = container.downloadManager.records.value.firstOrNull { it.videoId == videoId }?.state

    @Test
    fun trackMenuDownloadPlaysOffline() {
        skipSplash()
        await("Quick picks")
        pick("Lantern", "Download")
        until { state("lenabr00001") == DownloadState.DONE }
        more("Lantern")
        // Once the download is done, the menu shows Downloaded.
        rule.onNodeWithText("Downloaded").assertExists()
        back()
        // With the server stopped, the track can only play from its downloaded file, which the
        // file URI confirms.
        serverDown {
            tap("Lantern")
            until { container.player.currentMediaItem?.mediaId == "lenabr00001" }
            assertEquals("file", container.player.currentMediaItem!!.localConfiguration!!.uri.scheme)
        }
    }

    @Test
    fun likedTracksDownloadWhileThatPreferenceIsOn() {
        skipSplash()
        await("Quick picks")
        pick("Lantern", "Like")
        rule.waitForIdle()
        // With the preference off, liking alone creates no download record at all.
        assertEquals(null, state("lenabr00001"))
        container.appPreferences.autoDownloadLiked = true
        // Turning the preference on downloads the track that was already liked, and later likes
        // download too.
        until { state("lenabr00001") == DownloadState.DONE }
        pick("Northern Lights", "Like")
        until { state("aurora00002") == DownloadState.DONE }
    }

    private fun openSettings() {
        rule.onNodeWithText("About").performClick()
        tap("Background playback (Settings)")
    }

    @Test
    fun settingsReadoutDeleteAllAndTheDownloadsScreen() {
        skipSplash()
        await("Quick picks")
        pick("Lantern", "Download")
        until { state("lenabr00001") == DownloadState.DONE }
        openSettings()
        await("1 downloaded (", substring = true)
        tap("Show downloads")
        await("Downloaded")
        rule.onNodeWithText("Lantern").assertExists()
        tap("Delete")
        await("There are no downloads.")
        back()
        // Deleting the only download brings both the count and the size back to zero.
        await("0 downloaded (0 B)")
        back()
        back()
        // Home loads its feed again on return: its rows come back once the server has answered.
        await("Quick picks")
        pick("Lantern", "Download")
        pick("Northern Lights", "Download")
        until { state("lenabr00001") == DownloadState.DONE && state("aurora00002") == DownloadState.DONE }
        openSettings()
        await("2 downloaded (", substring = true)
        tap("Delete all downloads")
        await("0 downloaded (0 B)")
        // Delete all must empty the records too, not only the readout.
        assertEquals(emptyList<Any>(), container.downloadManager.records.value)

        back()
        back()
        await("Quick picks")
        serverDown {
            pick("Lantern", "Download")
            // A connection failure leaves the record as FAILED, and the readout counts failures
            // separately from finished downloads.
            until { state("lenabr00001") == DownloadState.FAILED }
        }
        openSettings()
        await("0 downloaded (0 B), 1 failed")
        tap("Show downloads")
        await("Failed")
        await("ConnectException: Failed to connect", substring = true)
        tap("Retry")
        // With the server back up, Retry completes the same track.
        until { state("lenabr00001") == DownloadState.DONE }
        await("Downloaded")
    }
}
