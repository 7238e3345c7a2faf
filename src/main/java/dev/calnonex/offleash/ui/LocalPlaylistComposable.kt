/*
 * Renders the local playlist screen for a navigation entry, passing on the held container and the
 * album and artist callbacks unchanged.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.library.LocalPlaylistScreen

internal class LocalPlaylistComposable(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) = LocalPlaylistScreen(
        container = container,
        playlistId = entry.arguments?.getString("id") ?: "",
        onOpenAlbum = openAlbum,
        onOpenArtist = openArtist,
    )
}
