/*
 * Draws the shared header of the detail pages and starts playback from it through
 * container.queueController. Each button first sets the shuffle mode and then calls playTracks
 * with the list and a start index, so the mode is in place before the new queue begins. Play all
 * starts at index 0, and Shuffle starts at a random index.
 */
package dev.calnonex.offleash.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.R
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.ui.components.ArtworkImage

/**
 * Head of an album, artist or playlist page: artwork, title, an optional subtitle, and "Play all"
 * (in order, shuffle off) and "Shuffle" (shuffle on, from a random track) over [tracks]. Both
 * buttons are disabled while there is nothing to play.
 */
@Composable
internal fun DetailHeader(
    container: AppContainer,
    artworkUrl: String?,
    title: String,
    subtitle: String?,
    tracks: List<Track>,
    artworkShape: Shape = RoundedCornerShape(8.dp),
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The artwork is fixed at 160dp; its shape defaults to rounded corners, and ArtistScreen
        // passes a circle.
        ArtworkImage(artworkUrl, contentDescription = null, shape = artworkShape, modifier = Modifier.size(160.dp))
        Spacer(Modifier.height(12.dp))
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Null and blank subtitles alike are left out, so no empty line appears under the title.
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // setShuffle(false) comes first so that shuffle left on by an earlier Shuffle tap does
            // not reorder this play-all.
            Button(
                onClick = {
                    container.queueController.setShuffle(false)
                    container.queueController.playTracks(tracks, 0)
                },
                enabled = tracks.isNotEmpty(),
            ) { Text(stringResource(R.string.play_all)) }
            // tracks.indices.random() throws on an empty range, and the enabled check below keeps
            // this from being tapped with no tracks. For five tracks the start is picked from 0 to
            // 4.
            OutlinedButton(
                onClick = {
                    container.queueController.setShuffle(true)
                    container.queueController.playTracks(tracks, tracks.indices.random())
                },
                enabled = tracks.isNotEmpty(),
            ) { Text(stringResource(R.string.shuffle)) }
        }
    }
}
