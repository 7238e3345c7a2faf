package dev.calnonex.offleash.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.data.LocalPlaylistStore
import dev.calnonex.offleash.playback.QueueController
import kotlinx.coroutines.launch

/**
 * Event + data callbacks bundled for `FeedSection`, folded into one parameter
 * together with the playlist list.
 *
 * [playlists]/[onAddToPlaylist]/[onCreatePlaylist] drive the "add to playlist"
 * track button; [onCreatePlaylist] is nullable (i.e. absent) for screens that
 * don't offer playlist creation.
 *
 * [trackActions] holds the shared per-track actions.
 */
class FeedActions(
    val onTrackClick: (List<Track>, Int) -> Unit,
    val onAlbumClick: (String) -> Unit,
    val onArtistClick: (String) -> Unit,
    val onPlaylistClick: (String, String) -> Unit,
    val onPlayNext: (Track) -> Unit,
    val onAddToQueue: (Track) -> Unit,
    val playlists: List<LocalPlaylist>,
    val onAddToPlaylist: (LocalPlaylist, Track) -> Unit,
    val onCreatePlaylist: ((String, Track) -> Unit)? = null,
    val trackActions: TrackActions,
)

/**
 * Remembers the [FeedActions] of a feed screen: a tapped track plays its section from that track,
 * play-next/add-to-queue go to the [queueController], and the playlist actions write to the
 * [localPlaylistStore] in this composition's scope.
 */
@Composable
fun rememberFeedActions(
    queueController: QueueController,
    localPlaylistStore: LocalPlaylistStore,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    onPlaylistClick: (String, String) -> Unit,
    trackActions: TrackActions,
): FeedActions {
    val scope = rememberCoroutineScope()
    val playlists by localPlaylistStore.playlists.collectAsState()
    return remember(queueController, localPlaylistStore, onAlbumClick, onArtistClick, onPlaylistClick, trackActions, playlists) {
        FeedActions(
            onTrackClick = { tracks, index -> queueController.playTracks(tracks, index) },
            onAlbumClick = onAlbumClick,
            onArtistClick = onArtistClick,
            onPlaylistClick = onPlaylistClick,
            onPlayNext = { queueController.playNext(it) },
            onAddToQueue = { queueController.addToQueue(it) },
            playlists = playlists,
            onAddToPlaylist = { playlist, track -> scope.launch { localPlaylistStore.addTrack(playlist.id, track) } },
            // The new playlist's id is needed for the add, so both writes run in one coroutine.
            onCreatePlaylist = { name, track ->
                scope.launch { localPlaylistStore.addTrack(localPlaylistStore.createPlaylist(name).id, track) }
            },
            trackActions = trackActions,
        )
    }
}

/** [rememberFeedActions] with the [container]'s queue, local playlists and track menu. */
@Composable
fun rememberFeedActions(
    container: AppContainer,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    onPlaylistClick: (String, String) -> Unit = { _, _ -> },
): FeedActions = rememberFeedActions(
    queueController = container.queueController,
    localPlaylistStore = container.localPlaylistStore,
    onAlbumClick = onAlbumClick,
    onArtistClick = onArtistClick,
    onPlaylistClick = onPlaylistClick,
    trackActions = rememberTrackActions(container, onAlbumClick, onArtistClick),
)
