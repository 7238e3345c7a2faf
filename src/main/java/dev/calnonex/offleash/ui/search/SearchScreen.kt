/*
 * Renders a search screen that sends a typed query and a chosen filter chip to a SearchViewModel,
 * then shows its idle, loading, error or result state. The query and filter live in saveable
 * Compose state. A LaunchedEffect keyed on both waits 400ms before calling search, while the
 * keyboard's search action calls it at once. Results appear as sections in a lazy list, whose
 * footer calls loadMore or retry based on the view model's hasMore and loadMoreError flows. Track
 * taps are rerouted so playback queues every track across all sections; other row actions pass
 * through from the shared feed actions.
 */
package dev.calnonex.offleash.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.api.SearchFilters
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.SearchFilter
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.ui.components.FeedActions
import dev.calnonex.offleash.ui.components.FeedSection
import dev.calnonex.offleash.ui.components.LoadMoreFooter
import dev.calnonex.offleash.ui.components.LoadingPanel
import dev.calnonex.offleash.ui.components.ErrorPanel
import dev.calnonex.offleash.ui.components.rememberFeedActions
import dev.calnonex.offleash.ui.components.rememberTrackActions
import kotlinx.coroutines.delay

/**
 * onAlbumClick and onArtistClick reach both rememberTrackActions and rememberFeedActions, so track
 * menus and feed rows navigate through the same lambdas, while onPlaylistClick only reaches
 * rememberFeedActions.
 */
@Composable
fun SearchScreen(
    container: AppContainer,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    onPlaylistClick: (String, String) -> Unit,
) {
    // The factory runs only when this owner has no SearchViewModel yet, so later recompositions
    // get the same instance built from container.client.
    val viewModel: SearchViewModel = viewModel(
        factory = viewModelFactory { initializer { SearchViewModel(container.client) } },
    )
    // Each flow is collected on its own. hasMore and loadMoreError are read only in the Content
    // branch's list footer.
    val state by viewModel.state.collectAsState()
    val hasMore by viewModel.hasMore.collectAsState()
    val loadMoreError by viewModel.loadMoreError.collectAsState()
    // These use rememberSaveable, so the query and filter outlive a configuration change, as the
    // view model's state does, and the debounce below searches the same query again.
    var query by rememberSaveable { mutableStateOf("") }
    // The filter is saved as the pair [label, params]. Restoring builds a new SearchFilter from
    // it, and the label must not be null because restore reads it with it[0]!!.
    var selectedFilter by rememberSaveable(
        stateSaver = listSaver<SearchFilter, String?>({ listOf(it.label, it.params) }, { SearchFilter(it[0]!!, it[1]) }),
    ) { mutableStateOf(SearchFilters.ALL) }
    val focusManager = LocalFocusManager.current

    // Auto-search, debounced by 400ms. Re-fires whenever query or selectedFilter changes.
    LaunchedEffect(query, selectedFilter) {
        // LaunchedEffect cancels the running block when query or selectedFilter changes, so only a
        // value left unchanged for 400ms reaches search. It also runs once on first composition,
        // with the empty query or the one restored after a configuration change.
        delay(400)
        viewModel.search(query, selectedFilter)
    }

    // Section-item actions: tapping a track plays it, album/artist/playlist rows navigate.
    val queueController = container.queueController
    val localPlaylistStore = container.localPlaylistStore
    val trackActions = rememberTrackActions(container, onAlbumClick, onArtistClick)
    // These are the shared feed actions. For search results, the track-play action is swapped out
    // below and every other action is reused as is.
    val baseActions = rememberFeedActions(
        queueController = queueController,
        localPlaylistStore = localPlaylistStore,
        onAlbumClick = onAlbumClick,
        onArtistClick = onArtistClick,
        onPlaylistClick = onPlaylistClick,
        trackActions = trackActions,
    )

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // The keyboard's search action calls search without waiting. If the query and filter have
        // not changed, the running debounce still fires afterwards with the same values. Clearing
        // focus dismisses the keyboard.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            label = { Text("Search") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                viewModel.search(query, selectedFilter)
                focusManager.clearFocus()
            }),
            singleLine = true,
        )

        // Chips come from the current results when state is Content and its filter list is not
        // empty. Otherwise ALL_FILTERS is used, so the row stays filled while idle, loading or in
        // error.
        val filters = (state as? SearchUiState.Content)?.results?.filters
            ?.ifEmpty { SearchFilters.ALL_FILTERS }
            ?: SearchFilters.ALL_FILTERS
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip shows as selected only when it equals selectedFilter. Tapping one changes
            // selectedFilter, which restarts the debounced search effect.
            items(filters) { filter ->
                SearchFilterItem(
                    label = filter.label,
                    selected = selectedFilter == filter,
                    onClick = { selectedFilter = filter },
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        // Reading state once into s lets each branch smart-cast it to its subtype.
        when (val s = state) {
            is SearchUiState.Idle -> Text(
                "Search for songs, albums, artists and playlists.",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            is SearchUiState.Loading -> LoadingPanel()
            is SearchUiState.Error -> ErrorPanel(s.message, viewModel::retry)
            is SearchUiState.Content -> if (s.results.sections.isEmpty()) {
                // s.query is the query these results were fetched for, which can differ from the
                // text the field currently holds.
                Text(
                    "No results for \"${s.query}\".",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                // Every track across all result sections, in display order, so playback
                // queues all tracks shown rather than only the tapped section.
                val allTracks = remember(s.results) {
                    s.results.sections
                        .flatMap { it.items }
                        .filterIsInstance<FeedItem.OfTrack>()
                        .map { it.track }
                }
                // Plays from the flat queue; falls back to the tapped section when the
                // tapped track isn't found there. Other actions come from baseActions.
                val playActions = remember(baseActions, allTracks) {
                    // Arguments are positional, so their order must match FeedActions' parameters;
                    // the first is the play callback. Keying remember on allTracks rebuilds these
                    // actions whenever new results arrive.
                    FeedActions(
                        { sectionTracks: List<Track>, sectionIndex: Int ->
                            val tappedVideoId = sectionTracks.getOrNull(sectionIndex)?.videoId
                            // Example: with sections A(t1,t2) and B(t3), tapping index 0 in B
                            // finds t3's videoId at flatIndex 2, so the queue is [t1,t2,t3]
                            // starting at t3. If a videoId appears more than once, indexOfFirst
                            // picks its first occurrence.
                            val flatIndex = allTracks.indexOfFirst { it.videoId == tappedVideoId }
                            if (allTracks.isNotEmpty() && flatIndex >= 0) {
                                container.queueController.playTracks(allTracks, flatIndex)
                            } else if (sectionTracks.isNotEmpty()) {
                                // This fallback runs only when the tapped track is not found in
                                // the flat list. coerceIn clamps the index into the section's
                                // range; for example, index 5 in a three-track section becomes 2.
                                container.queueController.playTracks(sectionTracks, sectionIndex.coerceIn(sectionTracks.indices))
                            }
                        },
                        baseActions.onAlbumClick,
                        baseActions.onArtistClick,
                        baseActions.onPlaylistClick,
                        baseActions.onPlayNext,
                        baseActions.onAddToQueue,
                        baseActions.playlists,
                        baseActions.onAddToPlaylist,
                        trackActions = baseActions.trackActions,
                    )
                }
                // Sections and the footer share one lazy list, so the footer appears only after
                // the last section.
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(s.results.sections) { section -> FeedSection(section, playActions) }
                    // Footer: an error row if loading the next page failed, otherwise a
                    // loading row while more results remain.
                    when {
                        // A load-more error takes precedence over the loading footer. Its click
                        // calls retry, the same handler the full-screen ErrorPanel uses.
                        loadMoreError != null -> item { LoadMoreFooter(loadMoreError!!, onClick = viewModel::retry) }
                        // This footer is shown in its loading form, with loadMore as its click
                        // handler. Nothing is added when no error exists and hasMore is false.
                        hasMore -> item { LoadMoreFooter(loading = true, onClick = viewModel::loadMore) }
                    }
                }
            }
        }
    }
}

/**
 * Wraps FilterChip so the chip row only passes a label, its selected flag and a click handler.
 */
@Composable
private fun SearchFilterItem(label: String, selected: Boolean, onClick: () -> Unit) =
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
