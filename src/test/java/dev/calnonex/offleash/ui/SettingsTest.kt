/*
 * Sets each playback and download setting through the About screen. It then checks that the
 * choices reach the player and the download manager, and that they survive an activity recreation,
 * both on screen and in AppPreferences read back from the activity's context.
 */
package dev.calnonex.offleash.ui

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import dev.calnonex.offleash.core.playback.QualityPreference
import dev.calnonex.offleash.data.AppPreferences
import dev.calnonex.offleash.data.DownloadQuality
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppUiTest() {
    /**
     * High and Low each appear twice, once for streaming and once for download quality, so index 0
     * is the streaming row and index 1 the download row.
     */
    private fun nth(text: String, i: Int) = rule.onAllNodes(hasText(text))[i].performScrollTo()

    @Test
    fun settingsReachPlaybackAndDownloadsAndPersistAcrossARestart() {
        skipSplash()
        rule.onNodeWithText("About").performClick()
        tap("Background playback (Settings)")
        nth("High", 0).performClick()
        nth("Low", 1).performClick()
        tap("1.5×")
        tap("Keep pitch at other speeds")
        tap("Audio version in radio")
        tap("Download liked songs automatically")

        back()
        await("Home").performClick()
        tap("Northern Lights")
        // HIGH picks the 256 kbit/s format of the three the server offers.
        until { "bitrate=256000" in container.playbackDiagnostics.renderText() }
        assertEquals(1.5f, container.player.playbackParameters.speed)
        more("Northern Lights")
        rule.onNodeWithText("Download").performClick()
        // With LOW download quality the record's bitrate is 48 000, below the 256 000 stream that
        // HIGH selected above.
        until { container.downloadManager.records.value.any { it.videoId == "aurora00002" && it.bitrate == 48_000 } }

        rule.onNodeWithText("About").performClick()
        tap("Background playback (Settings)")
        // The screen is rebuilt before the checks, so each value must come back from storage.
        rule.activityRule.scenario.recreate()
        nth("High", 0).assertIsSelected()
        nth("Low", 1).assertIsSelected()
        await("1.5×").assertIsSelected()
        // Keep pitch was tapped once and now reads off, so it started on; the two switches below
        // started off.
        await("Keep pitch at other speeds").assertIsOff()
        await("Audio version in radio").assertIsOn()
        await("Download liked songs automatically").assertIsOn()
        assertEquals(
            listOf(QualityPreference.HIGH, DownloadQuality.LOW, 1.5f, false, true, true),
            with(AppPreferences.fromContext(rule.activity)) {
                listOf(streamQuality, downloadQuality, playbackSpeed, keepPitchAtSpeed, audioVersionInRadio, autoDownloadLiked)
            },
        )
    }
}
