package dev.calnonex.offleash.ui

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import dev.calnonex.offleash.MainActivity
import dev.calnonex.offleash.OffleashApp
import dev.calnonex.offleash.playback.SplashGate
import dev.calnonex.offleash.stubs.StubServer
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * The app as its host starts it: MainActivity on Robolectric, every server answered by the
 * stand-in [StubServer], whose origin is set before any test's Application is created.
 */
abstract class AppUiTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val container get() = (rule.activity.application as OffleashApp).container

    /**
     * The app's player outlives the test otherwise, and keeps its threads busy. Releasing the
     * controller unbinds the PlaybackService, so the next test's session may take the same id.
     */
    @After
    fun releasePlayer() {
        until { container.mediaController != null }
        rule.runOnUiThread {
            container.mediaController!!.release()
            container.player.release()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the splash away, if it shows. */
    fun skipSplash() {
        val logo = rule.onAllNodes(hasContentDescription("Calnonex logo"))
        if (logo.fetchSemanticsNodes().isNotEmpty()) logo.onFirst().performClick()
        until { logo.fetchSemanticsNodes().isEmpty() }
    }

    fun until(condition: () -> Boolean) = rule.waitUntil(15_000, condition)

    /** Waits until [text] shows (substring), then returns its first node. */
    fun await(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        until { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(hasText(text, substring)).onFirst()
    }

    /** Scrolls a list row with [text] into view and taps it. */
    fun tap(text: String) = await(text).performScrollTo().performClick()

    /** The filter chip [label] (a tappable node, unlike a shelf title). */
    fun chip(label: String) = rule.onNode(hasText(label) and hasClickAction())

    /** Opens the track menu of [title] (by its click action: a snackbar may lie over the row). */
    fun more(title: String) =
        rule.onNodeWithContentDescription("More options for $title").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** Picks [action] from the track menu of [title]. */
    fun pick(title: String, action: String) {
        more(title)
        rule.onNodeWithText(action).performScrollTo().performClick()
    }

    /** Presses Back and lets the screen settle. */
    fun back() {
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /** Runs [block] with the server stopped, then starts it again on its port. */
    fun serverDown(block: () -> Unit) {
        val port = server.port
        server.stop()
        try {
            block()
        } finally {
            server = StubServer().start(port)
        }
    }

    companion object {
        lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubServer().start()
            System.setProperty("offleash.origin", server.origin)
            // Robolectric then binds AppContainer's MediaController to the real PlaybackService.
            System.setProperty("robolectric.bindRealServices", "true")
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server.stop()
            // SplashGate lives once per process: the next class finds it as a new process would.
            SplashGate::class.java.getDeclaredField("shownAtMs").apply { isAccessible = true }.set(null, null)
        }
    }
}
