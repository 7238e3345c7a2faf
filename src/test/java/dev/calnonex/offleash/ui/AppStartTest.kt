/*
 * Checks the first screens: the splash shows the app name until tapped away, then the bottom tabs
 * switch between Home, Search and Library. A second test calls HalloweenSplash.isActiveOn as a
 * pure date rule, with no UI involved.
 */
package dev.calnonex.offleash.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.calnonex.offleash.playback.HalloweenSplash
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppUiTest() {
    @Test
    fun splashIsSkippedByATapThenTheTabsLead() {
        await("OFFLEASH")
        skipSplash()
        await("Quick picks")
        rule.onNodeWithText("Search").performClick()
        await("Search for songs, albums, artists and playlists.")
        rule.onNodeWithText("Library").performClick()
        // No text is awaited on Library here, so the tab's selected state is what proves the
        // switch.
        rule.onNodeWithText("Library").assertIsSelected()
        rule.onNodeWithText("Home").performClick()
        await("Quick picks")
    }

    @Test
    fun halloweenSplashOnlyFromOctober30ToNovember1() {
        val days = listOf("10-29", "10-30", "10-31", "11-01", "11-02").map { LocalDate.parse("2025-$it") }
        // One day before the window, the three days in it and one day after: only the middle three
        // are active, so both ends of the window are inclusive.
        assertEquals(listOf(false, true, true, true, false), days.map(HalloweenSplash::isActiveOn))
    }
}
