/*
 * Renders the charts screen, which takes no route arguments, forwarding the held container and the
 * album, artist and playlist callbacks unchanged.
 */
package dev.calnonex.offleash.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.home.ChartsScreen

internal class ChartsComposable(
    private val container: AppContainer,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
    private val openPlaylist: (String, String?) -> Unit,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) =
        ChartsScreen(
            container = container,
            onOpenAlbum = openAlbum,
            onOpenArtist = openArtist,
            onOpenPlaylist = openPlaylist,
        )
}
