/*
 * Displays an album page driven by an AlbumViewModel: a spinner while loading, an error panel
 * whose retry calls load again, and on success a lazy list. The list holds a DetailHeader whose
 * play buttons use the album's tracks, an optional description, and one FeedSection of those same
 * tracks. Tapping a row therefore queues the whole album from that track.
 */
package dev.calnonex.offleash.ui.detail

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.ui.components.ErrorPanel
import dev.calnonex.offleash.ui.components.FeedSection
import dev.calnonex.offleash.ui.components.LoadingPanel
import dev.calnonex.offleash.ui.components.UiState
import dev.calnonex.offleash.ui.components.rememberFeedActions

/** One album: its header with play all / shuffle, its description, and its tracks. */
@Composable
fun AlbumScreen(
    container: AppContainer,
    albumId: String,
    onOpenAlbum: (String) -> Unit,
    onOpenArtist: (String) -> Unit,
) {
    // Keying the ViewModel by albumId gives each album its own instance in the same
    // ViewModelStore, so opening another album does not reuse the first one's state.
    val viewModel: AlbumViewModel = viewModel(key = albumId) { AlbumViewModel(container.client, albumId) }
    val state by viewModel.state.collectAsState()
    val actions = rememberFeedActions(container, onOpenAlbum, onOpenArtist)
    when (val s = state) {
        is UiState.Loading -> LoadingPanel()
        is UiState.Error -> ErrorPanel(s.message, viewModel::load)
        is UiState.Content -> LazyColumn(modifier = Modifier.fillMaxSize()) {
            val album = s.data.album
            item {
                DetailHeader(
                    container,
                    album.thumbnailUrl,
                    album.title,
                    listOfNotNull(album.artist, album.year).joinToString(" • "),
                    s.data.tracks,
                )
            }
            // A missing description adds no list item at all.
            s.data.description?.let {
                item {
                    Text(
                        it,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The tracks are wrapped in an untitled Section so FeedSection draws them without a
            // heading but with the usual track menus.
            item { FeedSection(Section(null, s.data.tracks.map { FeedItem.OfTrack(it) }), actions) }
        }
    }
}
