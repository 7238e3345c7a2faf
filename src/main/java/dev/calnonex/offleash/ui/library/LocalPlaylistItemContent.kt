/*
 * Renders one local playlist as a lazy list item: its name, its track count and two buttons that
 * pass the playlist's whole track list to the queue controller. Play always starts from the first
 * track with shuffle switched off, while Shuffle play switches shuffle on and starts from a random
 * track. Both buttons are disabled for an empty playlist, and their click handlers check for
 * emptiness again before calling the controller.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist

internal class LocalPlaylistItemContent(
    private val playlist: LocalPlaylist,
    private val container: AppContainer,
) {
    /**
     * Content is an extension on LazyItemScope, so it can only be called inside a lazy list item's
     * content lambda; the receiver is not otherwise used here.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                playlist.name,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // The text is the raw list size, so a playlist of 3 tracks shows "3 tracks".
            Text(
                "${playlist.tracks.size} tracks",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Play turns shuffle off and then queues every track, starting at index 0.
                Button(
                    onClick = {
                        if (playlist.tracks.isNotEmpty()) {
                            // setShuffle runs before playTracks, in the same order as the Shuffle
                            // button, so the mode is already set when the tracks are queued.
                            container.queueController.setShuffle(false)
                            container.queueController.playTracks(playlist.tracks, startIndex = 0)
                        }
                    },
                    enabled = playlist.tracks.isNotEmpty(),
                ) {
                    Icon(
                        imageVector = Icons.Filled.PlayArrow,
                        contentDescription = "Play",
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(text = "Play")
                }

                OutlinedButton(
                    onClick = {
                        if (playlist.tracks.isNotEmpty()) {
                            // Shuffle is turned on before the tracks are queued, and it stays on
                            // until "Play" switches it back off. The first track is random too.
                            container.queueController.setShuffle(true)
                            // indices.random() throws NoSuchElementException on an empty range, so
                            // it must stay inside the isNotEmpty check; with 4 tracks it picks a
                            // start index from 0 to 3.
                            container.queueController.playTracks(playlist.tracks, startIndex = playlist.tracks.indices.random())
                        }
                    },
                    enabled = playlist.tracks.isNotEmpty(),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Shuffle,
                        contentDescription = "Shuffle",
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(text = "Shuffle play")
                }
            }
        }
    }
}
