/*
 * Renders the playback diagnostics screen from the held container alone; the route entry is never
 * read, since the screen takes no arguments.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.about.PlaybackDiagnosticsScreen

internal class PlaybackDiagnosticsComposable(
    private val container: AppContainer,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) =
        PlaybackDiagnosticsScreen(container = container)
}
