/*
 * Shows one saved playlist, picked by id from the local playlist store, as a header over a single
 * feed section of its tracks. The store's playlists flow feeds both the lookup and the action set,
 * so edits and deletion show on its next emission. An id no longer in the list shows a message
 * instead of the list.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.ui.components.FeedActions
import dev.calnonex.offleash.ui.components.FeedSection
import dev.calnonex.offleash.ui.components.rememberTrackActions

/** One local playlist: the [LocalPlaylistItemContent] header (play, shuffle play) over its tracks. */
@Composable
fun LocalPlaylistScreen(
    container: AppContainer,
    playlistId: String,
    onOpenAlbum: (String) -> Unit,
    onOpenArtist: (String) -> Unit,
) {
    val playlists by container.localPlaylistStore.playlists.collectAsState()
    val scope = rememberCoroutineScope()
    val trackActions = rememberTrackActions(container, onOpenAlbum, onOpenArtist)
    // Rebuilt only when the playlist list or the track actions change, which keeps the
    // add-to-playlist menu's list current. Tapping a track plays the whole shown list from that
    // index.
    val actions = remember(playlists, trackActions) {
        FeedActions(
            onTrackClick = { tracks, index -> container.queueController.playTracks(tracks, index) },
            onAlbumClick = onOpenAlbum,
            onArtistClick = onOpenArtist,
            onPlaylistClick = { _, _ -> },
            onPlayNext = PlayNextTrack(container),
            onAddToQueue = AddToQueueTrack(container),
            playlists = playlists,
            onAddToPlaylist = PickedTrackHandler(scope, container),
            onCreatePlaylist = CreatePlaylistAndAddTrack(scope, container),
            trackActions = trackActions,
        )
    }
    // Looked up again on every emission, so deleting this playlist while it is open lands in the
    // branch below.
    val playlist = playlists.firstOrNull { it.id == playlistId }
    if (playlist == null) {
        Text(
            "This playlist isn't in your library.",
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item { with(LocalPlaylistItemContent(playlist, container)) { Content() } }
        // All tracks go into one section item in stored order, each wrapped as FeedItem.OfTrack.
        item { FeedSection(Section(null, playlist.tracks.map { FeedItem.OfTrack(it) }), actions) }
    }
}
