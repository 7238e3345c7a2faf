/*
 * Renders the playlist screen for a navigation entry, passing on the held container and the album
 * and artist callbacks unchanged.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.detail.PlaylistScreen

internal class PlaylistComposable(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) = PlaylistScreen(
        container = container,
        playlistId = entry.arguments?.getString("id") ?: "",
        params = entry.arguments?.getString("params"),
        onOpenAlbum = openAlbum,
        onOpenArtist = openArtist,
    )
}
