package dev.calnonex.offleash.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.calnonex.offleash.data.DownloadState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Downloads from the track menu, their offline playback, and the auto-download of liked tracks. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest : AppUiTest() {
    private fun state(videoId: String) = container.downloadManager.records.value.firstOrNull { it.videoId == videoId }?.state

    private fun pick(title: String, action: String) {
        more(title)
        rule.onNodeWithText(action).performScrollTo().performClick()
    }

    @Test
    fun trackMenuDownloadPlaysOffline() {
        skipSplash()
        await("Quick picks")
        pick("Lantern", "Download")
        until { state("lenabr00001") == DownloadState.DONE }
        more("Lantern")
        rule.onNodeWithText("Downloaded").assertExists()
        rule.activity.onBackPressedDispatcher.onBackPressed()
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
        assertEquals(null, state("lenabr00001"))
        container.appPreferences.autoDownloadLiked = true
        until { state("lenabr00001") == DownloadState.DONE }
        pick("Northern Lights", "Like")
        until { state("aurora00002") == DownloadState.DONE }
    }
}
