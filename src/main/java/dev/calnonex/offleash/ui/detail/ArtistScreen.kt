/*
 * Presents an artist page loaded by ArtistViewModel, with the same loading, error-with-retry and
 * content states as the other detail screens. The content is a header with circular artwork
 * followed by one FeedSection per section of the page. The header's buttons act on every track
 * found anywhere on the page.
 */
package dev.calnonex.offleash.ui.detail

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.ui.components.ErrorPanel
import dev.calnonex.offleash.ui.components.FeedSection
import dev.calnonex.offleash.ui.components.LoadingPanel
import dev.calnonex.offleash.ui.components.UiState
import dev.calnonex.offleash.ui.components.rememberFeedActions

/**
 * One artist: its header, whose play all / shuffle play the tracks of every section in page
 * order, over the page's sections.
 */
@Composable
fun ArtistScreen(
    container: AppContainer,
    artistId: String,
    onOpenAlbum: (String) -> Unit,
    onOpenArtist: (String) -> Unit,
    onOpenPlaylist: (String, String?) -> Unit,
) {
    // Keyed by artistId so each artist keeps a separate ViewModel.
    val viewModel: ArtistViewModel = viewModel(key = artistId) { ArtistViewModel(container.client, artistId) }
    val state by viewModel.state.collectAsState()
    val actions = rememberFeedActions(container, onOpenAlbum, onOpenArtist, onOpenPlaylist)
    when (val s = state) {
        is UiState.Loading -> LoadingPanel()
        is UiState.Error -> ErrorPanel(s.message, viewModel::load)
        is UiState.Content -> LazyColumn(modifier = Modifier.fillMaxSize()) {
            item {
                // Tracks are gathered across all sections in order, skipping albums, artists and
                // playlists; with sections holding tracks [a, b] and [c], play all queues a, b, c.
                // No subtitle is passed, so the header shows just the name.
                DetailHeader(
                    container,
                    s.data.thumbnailUrl,
                    s.data.name,
                    null,
                    s.data.sections.flatMap { it.items }.filterIsInstance<FeedItem.OfTrack>().map { it.track },
                    CircleShape,
                )
            }
            // Each section is its own lazy item, so sections further down are composed only as
            // they scroll into view.
            items(s.data.sections) { section -> FeedSection(section, actions) }
        }
    }
}
