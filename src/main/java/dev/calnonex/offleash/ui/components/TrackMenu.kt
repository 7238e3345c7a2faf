/*
 * Builds the overflow menu for track rows. rememberTrackActions bundles container-backed callbacks
 * and controllers into a TrackActions value, and TrackOverflowMenu reads it to render its
 * dropdown. The like and download entries collect state flows from LikeController and
 * DownloadManager, so their labels follow live state. "Save to playlist" hands off to a
 * PlaylistPickerDialog through its own flag. Share goes through shareTrack, which opens the system
 * chooser.
 */
package dev.calnonex.offleash.ui.components

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.data.DownloadManager
import dev.calnonex.offleash.data.DownloadState
import dev.calnonex.offleash.data.LikeController
import dev.calnonex.offleash.playback.LikeUiState
import dev.calnonex.offleash.playback.likeActionLabel
import dev.calnonex.offleash.playback.shareTextFor

/** Remembers the standard overflow actions for track rows. */
@Composable
fun rememberTrackActions(
    container: AppContainer,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    onShowPlayer: () -> Unit = { container.requestShowPlayer() },
): TrackActions = remember(container, onAlbumClick, onArtistClick, onShowPlayer) {
    // Remembered against the container and the three callbacks, so callers that pass new lambda
    // instances on each recomposition get a new TrackActions each time. Stable references keep the
    // same instance.
    TrackActions(
        onStartRadio = { container.queueController.startRadio(it) },
        onArtistClick = onArtistClick,
        onAlbumClick = onAlbumClick,
        onShowPlayer = onShowPlayer,
        likeController = container.likeController,
        onDownload = { container.downloadManager.enqueue(it) },
        downloadManager = container.downloadManager,
    )
}

/**
 * Sends shareTextFor(track) as plain text with the track title as the subject, through a system
 * chooser titled "Share track" rather than a fixed target app.
 */
fun shareTrack(context: Context, track: Track) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, shareTextFor(track))
        putExtra(Intent.EXTRA_SUBJECT, track.title)
    }
    context.startActivity(
        Intent.createChooser(send, "Share track").apply {
            // Starting an activity from a Context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK. Adding it lets callers pass any Context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        },
    )
}

/**
 * Keeps menu visibility and picker visibility as two local flags, so a picker choice closes the
 * dropdown first and then opens the dialog.
 */
@Composable
fun TrackOverflowMenu(
    track: Track,
    actions: TrackActions,
    onPlayNext: (Track) -> Unit,
    onAddToQueue: (Track) -> Unit,
    playlists: List<LocalPlaylist>,
    onAddToPlaylist: (LocalPlaylist, Track) -> Unit,
    modifier: Modifier = Modifier,
    onCreatePlaylist: ((name: String, track: Track) -> Unit)? = null,
) {
    val context = LocalContext.current
    var expanded by remember { mutableStateOf(false) }
    // Separate from expanded so the dialog stays open after the dropdown is dismissed. The dialog
    // is composed outside the Box, so it does not depend on the menu being shown.
    var playlistPickerOpen by remember { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = "More options for ${track.title}")
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The like entry appears only when actions carries a LikeController.
            actions.likeController?.let { controller ->
                LikeMenuItem(controller, track) { expanded = false }
            }
            DropdownMenuItem(
                text = { Text("Play next") },
                onClick = { expanded = false; onPlayNext(track) },
            )
            DropdownMenuItem(
                text = { Text("Add to queue") },
                onClick = { expanded = false; onAddToQueue(track) },
            )
            DropdownMenuItem(
                text = { Text("Save to playlist") },
                onClick = { expanded = false; playlistPickerOpen = true },
            )
            // With a DownloadManager the entry reflects that track's record state. Without one,
            // the fallback is a plain "Download" item that always calls onDownload.
            actions.downloadManager?.let { manager ->
                DownloadMenuItem(manager, track) { expanded = false; actions.onDownload(track) }
            } ?: DropdownMenuItem(
                text = { Text("Download") },
                onClick = { expanded = false; actions.onDownload(track) },
            )
            DropdownMenuItem(
                text = { Text("Start radio") },
                onClick = { expanded = false; actions.onStartRadio(track) },
            )
            // A null or blank browse id hides the entry rather than navigating with an empty id.
            // The album entry below follows the same rule.
            track.artistBrowseId?.takeIf { it.isNotBlank() }?.let { id ->
                DropdownMenuItem(
                    text = { Text("Go to artist") },
                    onClick = { expanded = false; actions.onArtistClick(id) },
                )
            }
            track.albumBrowseId?.takeIf { it.isNotBlank() }?.let { id ->
                DropdownMenuItem(
                    text = { Text("Go to album") },
                    onClick = { expanded = false; actions.onAlbumClick(id) },
                )
            }
            // "Go to song" and "Go to beat" both just call onShowPlayer and pass no track.
            DropdownMenuItem(
                text = { Text("Go to song") },
                onClick = { expanded = false; actions.onShowPlayer() },
            )
            DropdownMenuItem(
                text = { Text("Go to beat") },
                onClick = { expanded = false; actions.onShowPlayer() },
            )
            DropdownMenuItem(
                text = { Text("Share") },
                onClick = { expanded = false; shareTrack(context, track) },
            )
        }
    }
    // The picker receives the track captured here. Picking, creating and dismissing all clear the
    // flag.
    if (playlistPickerOpen) {
        PlaylistPickerDialog(
            playlists = playlists,
            onPick = { playlist ->
                playlistPickerOpen = false
                onAddToPlaylist(playlist, track)
            },
            onDismiss = { playlistPickerOpen = false },
            onCreate = onCreatePlaylist?.let { createPlaylist ->
                { title ->
                    playlistPickerOpen = false
                    // onCreate is null when onCreatePlaylist is null. Otherwise the wrapper closes
                    // the picker and then creates the playlist with the typed title and this
                    // track.
                    createPlaylist(title, track)
                }
            },
        )
    }
}

@Composable
private fun DownloadMenuItem(
    downloadManager: DownloadManager,
    track: Track,
    onDownload: () -> Unit,
) {
    val records by downloadManager.records.collectAsState()
    // Matches by videoId and takes the first record only. If there is no record, state is null and
    // the else branch shows "Download".
    when (records.firstOrNull { it.videoId == track.videoId }?.state) {
        // DONE, QUEUED and DOWNLOADING render disabled items with no-op clicks, so the same track
        // can't be enqueued again while it is in progress or finished.
        DownloadState.DONE -> DropdownMenuItem(
            text = { Text("Downloaded") },
            onClick = {},
            enabled = false,
        )
        DownloadState.QUEUED -> DropdownMenuItem(
            text = { Text("Queued") },
            onClick = {},
            enabled = false,
        )
        DownloadState.DOWNLOADING -> DropdownMenuItem(
            text = { Text("Downloading...") },
            onClick = {},
            enabled = false,
        )
        // FAILED re-enables the same onDownload callback under a "Retry download" label.
        DownloadState.FAILED -> DropdownMenuItem(
            text = { Text("Retry download") },
            onClick = onDownload,
        )
        else -> DropdownMenuItem(
            text = { Text("Download") },
            onClick = onDownload,
        )
    }
}

@Composable
private fun LikeMenuItem(likeController: LikeController, track: Track, onPicked: () -> Unit) {
    val states by likeController.states.collectAsState()
    // A track with no entry in the states map is treated as not liked, so it shows the outline
    // icon.
    val like = states[track.videoId] ?: LikeUiState(false)
    DropdownMenuItem(
        text = { Text(likeActionLabel(like)) },
        onClick = { onPicked(); likeController.toggle(track) },
        leadingIcon = {
            Icon(
                if (like.liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                contentDescription = null,
            )
        },
    )
}
