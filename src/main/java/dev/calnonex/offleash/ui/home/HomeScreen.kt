/*
 * Builds the home screen: two equal-width navigation buttons on top, with a body below that
 * depends on the view model's load state. HomeScreen gets a HomeViewModel built from the
 * container's client, collects its state and selected-chip flows, and starts one load when it
 * enters composition. Loading and error states show panels, and the error panel's retry calls load
 * again. Content is laid out in a lazy column: an optional greeting, the chip row, a notice when
 * there are no sections, and then one feed section per section. Chip taps go back to the view
 * model, and the row shows whatever selection its flow emits next.
 */
package dev.calnonex.offleash.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.R
import dev.calnonex.offleash.core.model.HomeChip
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.ui.components.FeedActions
import dev.calnonex.offleash.ui.components.FeedSection
import dev.calnonex.offleash.ui.components.ErrorPanel
import dev.calnonex.offleash.ui.components.LoadingPanel
import dev.calnonex.offleash.ui.components.UiState
import dev.calnonex.offleash.ui.components.rememberFeedActions

@Composable
fun HomeScreen(
    container: AppContainer,
    onOpenCharts: () -> Unit,
    onOpenMoods: () -> Unit,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
    onPlaylistClick: (String, String) -> Unit,
) {
    // The factory runs only when the current ViewModelStoreOwner holds no HomeViewModel yet, so
    // the view model and its state outlive recomposition and configuration changes.
    val viewModel: HomeViewModel = viewModel {
        HomeViewModel(container.client)
    }
    val state by viewModel.state.collectAsState()
    val selectedChip by viewModel.selectedChip.collectAsState()
    // Keyed on Unit, load runs once each time HomeScreen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.load()
    }
    // One actions object carries the container and click callbacks, and every section item below
    // receives it.
    val actions = rememberFeedActions(container, onAlbumClick, onArtistClick, onPlaylistClick)
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight(1f), so they split whatever width is left after the 12dp
            // gap equally.
            Button(
                onClick = onOpenCharts,
                modifier = Modifier.weight(1f),
            ) {
                ChartsLabel()
            }
            Button(
                onClick = onOpenMoods,
                modifier = Modifier.weight(1f),
            ) {
                MoodsLabel()
            }
        }
        // Copying state into current lets the branches smart-cast to reach message and data, which
        // a delegated property cannot do directly.
        when (val current = state) {
            is UiState.Loading -> LoadingPanel()
            is UiState.Error -> ErrorPanel(
                message = current.message,
                onRetry = viewModel::load,
            )

            is UiState.Content -> {
                // The chips decide whether the greeting shows and which chips the row lists; an
                // empty chip list hides the row entirely.
                val chrome = homeChromeState(current.data.chips)
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    if (chrome.showGreeting) {
                        item {
                            HomeGreeting()
                        }
                    }
                    if (chrome.chips.isNotEmpty()) {
                        item {
                            HomeChipRow(
                                chrome = chrome,
                                selectedChip = selectedChip,
                                onChipClick = viewModel::onChipClick,
                            )
                        }
                    }
                    // With no sections, the greeting and chips still appear above this notice, and
                    // itemsIndexed below adds nothing.
                    if (current.data.sections.isEmpty()) {
                        item {
                            EmptySections()
                        }
                    }
                    // Items have no keys, so Compose tracks each section by its position in the
                    // list.
                    itemsIndexed(current.data.sections) { index, _ ->
                        HomeSectionItem(current.data.sections, actions, index)
                    }
                }
            }
        }
    }
}

/**
 * The label comes from a string resource, so it follows the device locale.
 */
@Composable
private fun ChartsLabel() = Text(stringResource(R.string.charts))

@Composable
private fun MoodsLabel() = Text(stringResource(R.string.moods_and_genres))

/** The greeting for the hour of day on this device's clock. */
@Composable
private fun HomeGreeting() = Text(
    greetingForHour(java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)),
    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    style = MaterialTheme.typography.headlineSmall,
    fontWeight = FontWeight.Bold,
)

/** The feed's chips; the selected one is shown checked, and tapping it again clears it. */
@Composable
private fun HomeChipRow(chrome: HomeChromeState, selectedChip: HomeChip?, onChipClick: (HomeChip) -> Unit) {
    // Content padding sits inside the scrolling area, so the first chip lines up with the 16dp
    // screen margin while chips can still scroll to the edge.
    LazyRow(
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // selected uses equality against selectedChip; when that is null, no chip is checked.
        items(chrome.chips) { chip ->
            FilterChip(
                selected = chip == selectedChip,
                onClick = { onChipClick(chip) },
                label = { Text(chip.label) },
            )
        }
    }
}

/**
 * Drawn in the muted onSurfaceVariant color with 16dp padding, as the only body item after the
 * greeting and chips.
 */
@Composable
private fun EmptySections() = Text(
    "Nothing on Home right now.",
    modifier = Modifier.padding(16.dp),
    style = MaterialTheme.typography.bodyLarge,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)

/**
 * The index comes from itemsIndexed over this same list, so the lookup stays in range.
 */
@Composable
private fun HomeSectionItem(sections: List<Section>, actions: FeedActions, index: Int) =
    FeedSection(sections[index], actions)
