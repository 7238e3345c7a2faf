package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.search.SearchScreen

/**
 * Content of the search destination. Captures the container and the
 * open-album/artist/playlist callbacks.
 */
internal class SearchRouteContent(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
    private val openPlaylist: (String, String) -> Unit,
) {
    /**
     * Called from the destination's content lambda with its scope and entry, so the container
     * and callbacks stay fixed at construction.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        SearchScreen(
            container = container,
            onAlbumClick = openAlbum,
            onArtistClick = openArtist,
            onPlaylistClick = openPlaylist,
        )
    }
}
