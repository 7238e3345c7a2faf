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
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    /**
     * Implementing the composable destination function type lets an instance stand where route
     * content is expected, with the container and callbacks fixed at construction instead of
     * captured in a lambda.
     */
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        SearchScreen(
            container = container,
            onOpenAlbum = openAlbum,
            onOpenArtist = openArtist,
            onOpenPlaylist = openPlaylist,
        )
    }
}
