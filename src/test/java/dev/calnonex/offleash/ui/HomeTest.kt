/*
 * Checks Home's greeting, its filter chips and its links to Charts and to Moods & genres. The
 * expected greeting comes from greetingForHour for the current hour, so the test holds at any time
 * of day.
 */
package dev.calnonex.offleash.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.calnonex.offleash.ui.home.greetingForHour
import java.util.Calendar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : AppUiTest() {
    @Test
    fun greetingChipsFilterAndClearTheSections() {
        skipSplash()
        await(greetingForHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)))
        await("Quick picks")
        // Selecting a chip swaps in that chip's section; tapping it again clears the filter, and
        // Quick picks returns.
        chip("Relax").performClick()
        await("Relax songs")
        chip("Relax").performClick()
        await("Quick picks")
    }

    @Test
    fun chartsAndMoodsOpenFromHome() {
        skipSplash()
        await("Charts").performClick()
        await("Top songs")
        await("Northern Lights")
        back()
        await("Moods & genres").performClick()
        await("Chill").performClick()
        await("Featured playlists")
        await("Calm Evenings")
    }
}
