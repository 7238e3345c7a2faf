/*
 * Renders the album screen for a navigation entry, passing the held container and the album and
 * artist callbacks through unchanged.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.detail.AlbumScreen

internal class AlbumComposable(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) = AlbumScreen(
        container = container,
        albumId = entry.arguments?.getString("id") ?: "",
        onOpenAlbum = openAlbum,
        onOpenArtist = openArtist,
    )
}
