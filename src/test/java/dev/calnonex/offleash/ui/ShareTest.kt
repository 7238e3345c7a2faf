/*
 * Launches MainActivity itself with an ACTION_SEND text intent, so it uses an empty Compose rule
 * instead of the AppUiTest base and only borrows that base's stub server start and stop. It checks
 * that the shared text, link included, appears on screen.
 */
package dev.calnonex.offleash.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.calnonex.offleash.MainActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() = AppUiTest.startServer()

        @JvmStatic
        @AfterClass
        fun stopServer() = AppUiTest.stopServer()
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun sharedSpotifyLinkOpensTheImportScreen() {
        val link = "https://open.spotify.com/playlist/4offleashFridayMix0001?si=abc"
        val share = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Listen: $link")
        // use closes the scenario when the block ends, whether the wait succeeds or throws.
        ActivityScenario.launch<MainActivity>(share).use {
            // The whole shared text, "Listen: " prefix included, must show within 10 000 ms.
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Listen: $link")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
