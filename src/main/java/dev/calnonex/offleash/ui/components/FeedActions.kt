package dev.calnonex.offleash.ui.components

import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track

/**
 * Event + data callbacks bundled for `FeedScreen`, folded into one parameter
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
