/*
 * Shows the local playlists as tappable rows in an AlertDialog and, when a creation callback is
 * given, a field for naming a new one. Picking a row calls onPick with that playlist, and creating
 * calls onCreate with the trimmed name. Neither closes the dialog here, so the caller must stop
 * showing it from those callbacks or from onDismiss.
 */
package dev.calnonex.offleash.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.core.model.LocalPlaylist

/**
 * Picks one of the local [playlists]. With [onCreate] set, a name field and a "Create" button
 * offer a new playlist instead; a blank name is not accepted.
 */
@Composable
fun PlaylistPickerDialog(
    playlists: List<LocalPlaylist>,
    onPick: (LocalPlaylist) -> Unit,
    onDismiss: () -> Unit,
    onCreate: ((String) -> Unit)?,
) {
    // The typed name lives only in this composition, so it starts empty each time the dialog
    // enters composition again.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Save to playlist") },
        text = {
            Column {
                // The empty notice still shows when onCreate is set, above the name field.
                if (playlists.isEmpty()) Text("No playlists yet.")
                playlists.forEach { playlist ->
                    Text(
                        playlist.name,
                        modifier = Modifier.fillMaxWidth().clickable { onPick(playlist) }.padding(vertical = 12.dp),
                    )
                }
                // Without onCreate there is no name field and no confirm button, only the list and
                // Cancel.
                if (onCreate != null) {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("New playlist") },
                        singleLine = true,
                    )
                }
            }
        },
        confirmButton = {
            if (onCreate != null) {
                // Enabled only for a non-blank name, and passes the trimmed text, so "  Mix  "
                // becomes "Mix"; the field itself keeps the untrimmed value.
                TextButton(onClick = { onCreate(name.trim()) }, enabled = name.isNotBlank()) { Text("Create") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
