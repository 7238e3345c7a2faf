/*
 * Renders the summary of a finished Spotify playlist import as one item of a lazy list. It shows
 * the playlist name, the number of newly imported songs and, when nonzero, how many were already
 * present. A warning appears when the listing was incomplete, followed by two buttons. All text
 * comes from the report, and the two callbacks are how the user leaves this view: opening the
 * imported playlist or dismissing the summary.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.calnonex.offleash.data.SpotifyImporter

internal class SpotifyImportItemContent(
    private val report: SpotifyImporter.Report,
    private val onOpenPlaylist: (String) -> Unit,
    private val onDone: () -> Unit,
) {
    /**
     * Declared as an extension on LazyItemScope so an instance can be invoked from inside a lazy
     * list's item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
          text = report.playlistName,
          style = MaterialTheme.typography.titleLarge,
          color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(8.dp))
        Text(
          text = "Imported ${report.importedCount} new songs.",
          style = MaterialTheme.typography.bodyLarge,
          color = MaterialTheme.colorScheme.onSurface,
        )
        // A count of zero hides this line entirely rather than saying none were already present.
        if (report.alreadyHadCount > 0) {
          Text(
            text = "Already had ${report.alreadyHadCount} of them.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
        // Warn when only part of the playlist could be read.
        if (!report.listingComplete) {
          // With a known total the message contrasts it with tracksRead, for example 250 listed
          // but 100 read. Without a total it falls back to explaining the 100-song limit of the
          // public page.
          Spacer(Modifier.height(8.dp))
          Text(
            text =
              if (report.playlistTotal != null) {
                "Spotify lists ${report.playlistTotal} songs in this playlist, " +
                  "but only ${report.tracksRead} could be read this time — the rest " +
                  "weren't imported. Trying again usually gets them."
              } else {
                "Spotify's public page only shows the first 100 songs of a playlist, " +
                  "and the full list couldn't be loaded this time — this import covers " +
                  "the first 100."
              },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
        Spacer(Modifier.height(16.dp))
        Row(
          verticalAlignment = Alignment.Top,
          horizontalArrangement = Arrangement.Start,
        ) {
          // Passes the playlist's id, not its display name, to the callback.
          Button(onClick = { onOpenPlaylist(report.playlistId) }) { Text("Open playlist") }
          Spacer(Modifier.width(12.dp))
          OutlinedButton(onClick = onDone) { Text("Done") }
        }
    }
}
