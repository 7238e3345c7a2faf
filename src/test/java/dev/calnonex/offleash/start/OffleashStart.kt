package dev.calnonex.offleash.start

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import dev.calnonex.offleash.ui.AppUiTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The program's start (not a test): the stand-in servers of stubs/ on 127.0.0.1, then the app
 * launched from MainActivity on its host here, Robolectric, as a launcher starts it. Prints what
 * the splash and then the Home tab show. See README.md, "Start".
 */
@RunWith(RobolectricTestRunner::class)
class OffleashStart : AppUiTest() {
    private fun screen(title: String) {
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("---- $title (server ${server.origin}) ----\n" + texts.joinToString("\n"))
    }

    @Test
    fun start() {
        screen("Splash")
        skipSplash()
        await("Quick picks")
        screen("Home")
    }
}
