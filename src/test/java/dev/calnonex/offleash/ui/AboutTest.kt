/*
 * Opens About from the tabs once the splash is gone, then checks its texts, the full-license
 * toggle and its links into Settings and Diagnostics. Diagnostics' test playback runs against
 * StubServer and must reach the real player. The share is read back as a chooser intent from
 * Robolectric's shadow of the activity.
 */
package dev.calnonex.offleash.ui

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest : AppUiTest() {
    private fun openAbout() {
        skipSplash()
        rule.onNodeWithText("About").performClick()
    }

    @Test
    fun aboutShowsVersionEditionAndLicenseAndOpensSettingsAndDiagnostics() {
        openAbout()
        await("Version 0.10.1-hunt1")
        await("HUNT BUILD")
        await("Battery settings")
        tap("Read the full license")
        await("GNU GENERAL PUBLIC LICENSE", substring = true)
        tap("Hide the full license")
        // Hiding must take the license out of the tree entirely, leaving zero matching nodes
        // rather than text scrolled out of view.
        rule.onAllNodes(hasText("GNU GENERAL PUBLIC LICENSE", substring = true)).assertCountEquals(0)
        tap("Background playback (Settings)")
        await("Streaming quality")
        // Returns from Settings to About so that Diagnostics can be reached.
        back()
        tap("Diagnostics")
        await("Playback diagnostics")
    }

    @Test
    fun diagnosticsTestsPlaybackAndShares() {
        openAbout()
        tap("Diagnostics")
        tap("Test playback")
        await("test playback — lY5V4hSLWY8", substring = true)
        await("HTTP 206", substring = true)
        // Beyond the logged lines, the test playback must load its track into the app's own
        // player.
        until { container.player.currentMediaItem?.mediaId == "lY5V4hSLWY8" }
        tap("Share diagnostics")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text sits in the chooser's wrapped intent as EXTRA_TEXT, and must carry both
        // the service section and the test track's id.
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("PlaybackService:") && text.contains("lY5V4hSLWY8"))
    }
}
