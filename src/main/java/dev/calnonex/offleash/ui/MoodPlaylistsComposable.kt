/*
 * Renders the playlists of one mood category, reading the params and title route arguments and
 * handing them, with the held container and the album, artist and playlist callbacks, to the
 * screen.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.home.MoodPlaylistsScreen

internal class MoodPlaylistsComposable(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
    private val openPlaylist: (String, String?) -> Unit,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // orEmpty turns a missing bundle or argument into an empty string, so the screen always
        // receives non-null text for both values.
        val params = entry.arguments?.getString("params").orEmpty()
        val title = entry.arguments?.getString("title").orEmpty()
        MoodPlaylistsScreen(
            container = container,
            params = params,
            title = title,
            onAlbumClick = openAlbum,
            onArtistClick = openArtist,
            onPlaylistClick = openPlaylist,
        )
    }
}
