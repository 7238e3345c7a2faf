/*
 * Builds the library tab from two store flows, the local playlists and the liked tracks, each
 * collected as Compose state so that changes redraw the screen. Create, rename and delete each
 * launch a suspend helper with the container in a scope tied to this composition. Two pieces of
 * local state drive the dialogs: a creating flag and the playlist being renamed. Each dialog
 * clears its state before launching the change, so it closes at once. Playlist rows are private
 * PlaylistRow composables with an overflow menu, and liked songs reuse FeedSection.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.ui.components.FeedSection
import dev.calnonex.offleash.ui.components.rememberFeedActions
import kotlinx.coroutines.launch

/**
 * The library: the local playlists (open, rename, delete), "New playlist" and "Import from
 * Spotify", then the liked songs, newest first; a tapped one plays the liked list from that track.
 */
@Composable
fun LibraryScreen(
    container: AppContainer,
    onOpenPlaylist: (String) -> Unit,
    onOpenAlbum: (String) -> Unit,
    onOpenArtist: (String) -> Unit,
    onImportFromSpotify: () -> Unit,
) {
    // collectAsState is called with no initial value, so both stores expose StateFlows; the list
    // shows their current value and recomposes when they emit.
    val playlists by container.localPlaylistStore.playlists.collectAsState()
    val liked by container.likedTrackStore.tracks.collectAsState()
    val actions = rememberFeedActions(container, onOpenAlbum, onOpenArtist)
    // Jobs launched in this scope are cancelled when LibraryScreen leaves composition.
    val scope = rememberCoroutineScope()
    // True while the new-playlist dialog is open.
    var creating by remember { mutableStateOf(false) }
    // Holds the playlist whose rename dialog is open, or null for none; keeping the playlist
    // itself gives both the dialog and the rename call its old name and identity.
    var renaming by remember { mutableStateOf<LocalPlaylist?>(null) }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Button(onClick = { creating = true }) { Text("New playlist") }
                OutlinedButton(onClick = onImportFromSpotify) { Text("Import from Spotify") }
            }
        }
        // The empty notice sits between the buttons and the liked songs, which can still show
        // below it.
        if (playlists.isEmpty()) {
            item {
                Text(
                    "No playlists yet.",
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The key selector maps each item to its playlist id, and DefaultItemContentType gives no
        // content type. Stable keys let a row's remembered state, such as an open menu, stay with
        // its playlist when the list changes.
        items(
            count = playlists.size,
            key = ItemKeyLookup({ (it as LocalPlaylist).id }, playlists),
            contentType = ItemContentTypeLookup(DefaultItemContentType, playlists),
        ) { index ->
            val pl = playlists[index]
            PlaylistRow(
                pl,
                onClick = { onOpenPlaylist(pl.id) },
                onRename = { renaming = pl },
                onDelete = { scope.launch { deleteLocalPlaylist(container, pl) } },
            )
        }
        // Liked songs appear only when there is at least one, as a titled FeedSection; their order
        // is the store's list as given, and nothing here sorts it.
        if (liked.isNotEmpty()) {
            item { FeedSection(Section("Liked songs", liked.map { FeedItem.OfTrack(it) }), actions) }
        }
    }
    // The confirm callback sets creating back to false before launching the create, so the dialog
    // leaves composition on the same tap and its typed name is dropped.
    if (creating) {
        PlaylistNameDialog("New playlist", "", "Create", onDismiss = { creating = false }) { name ->
            creating = false
            scope.launch { createNamedPlaylist(container, name) }
        }
    }
    // The rename dialog starts from the playlist's current name; dismissing clears renaming and
    // leaves the playlist untouched.
    renaming?.let { pl ->
        PlaylistNameDialog("Rename playlist", pl.name, "Rename", onDismiss = { renaming = null }) { name ->
            renaming = null
            scope.launch { renameLocalPlaylist(container, pl, name) }
        }
    }
}

/**
 * One playlist row: its name and track count on the left, a menu button on the right; each menu
 * item closes the menu before calling its callback.
 */
@Composable
private fun PlaylistRow(pl: LocalPlaylist, onClick: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit) {
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the menu button.
        Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp)) {
            Text(pl.name, style = MaterialTheme.typography.bodyLarge)
            Text(
                "${pl.tracks.size} tracks",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The Box anchors the DropdownMenu to the icon button, so the menu opens next to it.
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Default.MoreVert, contentDescription = "More options for ${pl.name}")
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(text = { Text("Rename") }, onClick = { menuOpen = false; onRename() })
                DropdownMenuItem(text = { Text("Delete") }, onClick = { menuOpen = false; onDelete() })
            }
        }
    }
}

/** Asks for a playlist name; [confirmLabel] stays disabled while the name is blank. */
@Composable
private fun PlaylistNameDialog(
    title: String,
    initialName: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so initialName is read only when the dialog enters composition; confirm
    // passes the name untrimmed, unlike PlaylistPickerDialog.
    var name by remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true)
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }, enabled = name.isNotBlank()) { Text(confirmLabel) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
