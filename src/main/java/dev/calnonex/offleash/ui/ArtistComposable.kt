/*
 * Renders the artist screen for a navigation entry, forwarding the held container and three
 * callbacks unchanged; the playlist callback takes an id and an optional second string.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.detail.ArtistScreen

internal class ArtistComposable(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
    private val openPlaylist: (String, String?) -> Unit,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) = ArtistScreen(
        container = container,
        artistId = entry.arguments?.getString("id") ?: "",
        onOpenAlbum = openAlbum,
        onOpenArtist = openArtist,
        onOpenPlaylist = openPlaylist,
    )
}
