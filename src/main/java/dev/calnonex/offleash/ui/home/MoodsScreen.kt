/*
 * Renders two Compose screens that are driven by view-model state: a two-column grid of mood
 * categories, and a scrolling list of feed sections for one chosen category. Each screen builds
 * its view model through a factory that takes the client from the AppContainer. It then collects
 * the view model's state and branches on UiState to show a loading panel, an error panel whose
 * retry calls the view model's load, or the content. Tapping a tile hands its MoodCategory to the
 * caller, which can open the second screen with that category's params and title.
 */
package dev.calnonex.offleash.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.MoodCategory
import dev.calnonex.offleash.ui.components.ErrorPanel
import dev.calnonex.offleash.ui.components.FeedSection
import dev.calnonex.offleash.ui.components.LoadingPanel
import dev.calnonex.offleash.ui.components.UiState
import dev.calnonex.offleash.ui.components.rememberFeedActions

@Composable
fun MoodsScreen(onCategoryClick: (MoodCategory) -> Unit, container: AppContainer) {
    // The factory runs only when this ViewModelStoreOwner holds no MoodsViewModel yet, so
    // recompositions reuse the same instance and container.client is read once.
    val vm: MoodsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { MoodsViewModel(container.client) }
        }
    )
    // Reading the collected value here makes the screen recompose whenever the view model
    // publishes a new UiState.
    when (val s = vm.state.collectAsState().value) {
        is UiState.Loading -> LoadingPanel()
        is UiState.Error -> ErrorPanel(s.message, vm::load)
        is UiState.Content ->
            if (s.data.isEmpty()) {
                Text(
                    "No moods or genres to show right now.",
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // With a fixed two columns, five categories fill three rows and the last row holds
                // a single tile.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(s.data) { cat ->
                        MoodTile(cat, onClick = { onCategoryClick(cat) })
                    }
                }
            }
    }
}

@Composable
fun MoodPlaylistsScreen(
    container: AppContainer,
    params: String,
    title: String,
    onAlbumClick: (browseId: String) -> Unit,
    onArtistClick: (browseId: String) -> Unit,
    onPlaylistClick: (playlistId: String, title: String) -> Unit,
) {
    // The category is rebuilt on each recomposition, but only the initializer uses it, and that
    // happens only when the view model is first created.
    val cat = MoodCategory(title, params)
    // Keying by params gives each category its own view model, so opening a second mood does not
    // reuse the first one's data. The title is not part of the key, so two visits with the same
    // params share one instance.
    val vm: MoodPlaylistsViewModel = viewModel(
        key = params,
        factory = viewModelFactory {
            initializer { MoodPlaylistsViewModel(container.client, cat) }
        },
    )
    val state = vm.state.collectAsState()
    // The navigation callbacks and container go to rememberFeedActions, and its result is passed
    // to every FeedSection row below.
    val actions = rememberFeedActions(container, onAlbumClick, onArtistClick, onPlaylistClick)
    when (val s = state.value) {
        is UiState.Loading -> LoadingPanel()
        is UiState.Error -> ErrorPanel(s.message, vm::load)
        is UiState.Content ->
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The heading is always the first item, so the empty-state message appears beneath
                // it rather than replacing it.
                item {
                    Text(
                        title,
                        modifier = Modifier.padding(
                            start = 16.dp,
                            end = 16.dp,
                            top = 16.dp,
                            bottom = 8.dp,
                        ),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                }
                if (s.data.isEmpty()) {
                    item {
                        Text(
                            "Nothing in this mood right now.",
                            modifier = Modifier.padding(horizontal = 16.dp),
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // When the list is empty this adds no rows, so no else branch is needed.
                items(s.data) { section ->
                    FeedSection(section, actions)
                }
            }
    }
}

/** One mood or genre in the grid, named by its title. */
@Composable
private fun MoodTile(cat: MoodCategory, onClick: () -> Unit) {
    // Filling the width makes each tile span its grid cell, so the two columns line up evenly.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(
            cat.title,
            modifier = Modifier.padding(16.dp),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
