package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.settings.SettingsScreen

internal class SettingsComposable(
    private val container: AppContainer,
    private val openDownloads: () -> Unit,
) {
    /**
     * Settings takes no route arguments, so the back-stack entry is ignored and only the container
     * and the downloads screen's callback are passed on.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) =
        SettingsScreen(container = container, onOpenDownloads = openDownloads)
}
