package dev.calnonex.offleash.ui.detail

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.ui.components.ErrorPanel
import dev.calnonex.offleash.ui.components.FeedSection
import dev.calnonex.offleash.ui.components.LoadMoreFooter
import dev.calnonex.offleash.ui.components.LoadingPanel
import dev.calnonex.offleash.ui.components.UiState
import dev.calnonex.offleash.ui.components.rememberFeedActions

/**
 * One playlist: its header with play all / shuffle over the tracks loaded so far. While more
 * pages remain, scrolling to the end loads the next; a failed page shows its message with a
 * retry.
 */
@Composable
fun PlaylistScreen(
    container: AppContainer,
    playlistId: String,
    params: String?,
    onOpenAlbum: (String) -> Unit,
    onOpenArtist: (String) -> Unit,
) {
    val viewModel: PlaylistViewModel = viewModel(key = "$playlistId/$params") {
        PlaylistViewModel(container.client, playlistId, params)
    }
    val state by viewModel.state.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val loadMoreError by viewModel.loadMoreError.collectAsState()
    val actions = rememberFeedActions(container, onOpenAlbum, onOpenArtist)
    when (val s = state) {
        is UiState.Loading -> LoadingPanel()
        is UiState.Error -> ErrorPanel(s.message, viewModel::load)
        is UiState.Content -> LazyColumn(modifier = Modifier.fillMaxSize()) {
            val page = s.data
            item { DetailHeader(container, page.thumbnailUrl, page.title, page.author, page.tracks) }
            item { FeedSection(Section(null, page.tracks.map { FeedItem.OfTrack(it) }), actions) }
            when {
                loadMoreError != null -> item { LoadMoreFooter(loadMoreError!!, onClick = viewModel::loadMore) }
                // Composed only once scrolled into view; each appended page re-keys the footer, so
                // one still in view asks for the next page.
                hasMore -> item { key(page.tracks.size) { LoadMoreFooter(loading = true, onClick = viewModel::loadMore) } }
            }
        }
    }
}
