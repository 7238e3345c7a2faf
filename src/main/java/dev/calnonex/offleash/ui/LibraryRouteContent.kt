/*
 * Builds the library tab's screen. Playlist and import actions navigate through the nav
 * controller, while album and artist opens go to the callbacks given at construction.
 */
package dev.calnonex.offleash.ui

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.ui.library.LibraryScreen

/** Content of the library tab destination; see [SearchRouteContent]. */
internal class LibraryRouteContent(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val openAlbum: (String) -> Unit,
    private val openArtist: (String) -> Unit,
) {
    /**
     * Scope and entry go unused, so the screen depends only on the constructor values.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Each lambda is remembered per navController, so recomposition passes LibraryScreen the
        // same instance. The playlist id is URI-encoded so it stays one path segment: "a/b"
        // becomes "localPlaylist/a%2Fb".
        LibraryScreen(
            container = container,
            onOpenPlaylist = remember(navController) {
                { id: String -> navController.navigate("localPlaylist/${Uri.encode(id)}") }
            },
            onOpenAlbum = openAlbum,
            onOpenArtist = openArtist,
            onImportFromSpotify = remember(navController) {
                {
                    // This route takes no arguments.
                    navController.navigate("spotifyImport")
                }
            },
        )
    }
}
