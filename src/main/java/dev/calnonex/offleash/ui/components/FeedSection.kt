/*
 * Turns a Section of mixed feed items into a column of uniform rows, each drawn by the private
 * FeedRow with artwork, a one-line title, a subtitle and an optional trailing slot. FeedSection
 * picks, per item kind, the subtitle text, the artwork shape (rounded for tracks, albums and
 * playlists, circular for artists) and the FeedActions callback a tap calls. Only track rows fill
 * the trailing slot, with a TrackOverflowMenu. A track tap passes the section's full track list
 * plus an index, so playback can go on through the other tracks.
 */
package dev.calnonex.offleash.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.Section

/**
 * One feed section: its title (when it has one) over a row per item. A tapped track plays the
 * section's tracks from that one, and track rows carry the [TrackOverflowMenu]; albums, artists
 * and playlists open their pages. A playlist is opened with its id and its title.
 */
@Composable
fun FeedSection(section: Section, actions: FeedActions) {
    // Only tracks go into this list, so the index handed to onTrackClick counts tracks alone: in a
    // section of [album, trackA, artist, trackB], tapping trackB passes [trackA, trackB] and index
    // 1. indexOf finds the first match, so a track listed twice starts from its first position.
    val tracks = section.items.filterIsInstance<FeedItem.OfTrack>().map { it.track }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        section.title?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        // Subtitles are built with listOfNotNull and joined by a bullet, so missing parts drop out
        // without stray separators. A track by [A, B] lasting 245 seconds reads "A, B • 4:05". One
        // with no artists and no duration gets an empty subtitle, which FeedRow then leaves out.
        section.items.forEach { item ->
            when (item) {
                is FeedItem.OfTrack -> FeedRow(
                    item.track.thumbnailUrl,
                    item.track.title,
                    listOfNotNull(
                        item.track.artists.joinToString(", ").ifEmpty { null },
                        item.track.durationSeconds?.let { formatDuration(it) },
                    ).joinToString(" • "),
                    RoundedCornerShape(4.dp),
                    onClick = { actions.onTrackClick(tracks, tracks.indexOf(item.track)) },
                ) {
                    // The overflow menu takes the playlist list and the add, create and queue
                    // callbacks straight from FeedActions, so every track row in the section
                    // shares the same menu wiring.
                    TrackOverflowMenu(
                        track = item.track,
                        actions = actions.trackActions,
                        onPlayNext = actions.onPlayNext,
                        onAddToQueue = actions.onAddToQueue,
                        playlists = actions.playlists,
                        onAddToPlaylist = actions.onAddToPlaylist,
                        onCreatePlaylist = actions.onCreatePlaylist,
                    )
                }
                is FeedItem.OfAlbum -> FeedRow(
                    item.album.thumbnailUrl,
                    item.album.title,
                    listOfNotNull(item.album.artist, item.album.year).joinToString(" • "),
                    RoundedCornerShape(4.dp),
                    onClick = { actions.onAlbumClick(item.album.browseId) },
                )
                is FeedItem.OfPlaylist -> FeedRow(
                    item.playlist.thumbnailUrl,
                    item.playlist.title,
                    listOfNotNull(item.playlist.author, item.playlist.trackCount?.let { "$it songs" }).joinToString(" • "),
                    RoundedCornerShape(4.dp),
                    onClick = { actions.onPlaylistClick(item.playlist.browseId, item.playlist.title) },
                )
                is FeedItem.OfArtist -> FeedRow(
                    item.artist.thumbnailUrl,
                    item.artist.name,
                    item.artist.detail.orEmpty(),
                    CircleShape,
                    onClick = { actions.onArtistClick(item.artist.browseId) },
                )
            }
        }
    }
}

/**
 * A single list row of fixed 48dp artwork, a text column and a trailing slot.
 */
@Composable
private fun FeedRow(
    thumbnailUrl: String?,
    title: String,
    subtitle: String,
    shape: Shape,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    // clickable comes before padding in the chain, so the padded area also reacts to taps.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 16.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ArtworkImage(thumbnailUrl, contentDescription = null, shape = shape, modifier = Modifier.size(48.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left after the artwork, the 12dp gap and
        // whatever trailing() needs, so long titles ellipsize instead of pushing the menu off
        // screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty subtitle is skipped rather than drawn as a blank line, so such rows show
            // the title alone, centred against the artwork.
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The default is an empty lambda, so album, playlist and artist rows end after the text
        // column.
        trailing()
    }
}
