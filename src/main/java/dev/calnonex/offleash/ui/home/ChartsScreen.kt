/*
 * Shows chart sections loaded by ChartsViewModel, following the same loading, error and content
 * pattern as the other list screens. In the content state it lays out a bold heading from the
 * charts string resource, then one FeedSection per section. Its FeedActions can also open
 * playlists.
 */
package dev.calnonex.offleash.ui.home

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.R
import dev.calnonex.offleash.ui.components.ErrorPanel
import dev.calnonex.offleash.ui.components.FeedSection
import dev.calnonex.offleash.ui.components.LoadingPanel
import dev.calnonex.offleash.ui.components.UiState
import dev.calnonex.offleash.ui.components.rememberFeedActions

/** The charts: a heading over the sections [ChartsViewModel] loads. */
@Composable
fun ChartsScreen(
    container: AppContainer,
    onOpenAlbum: (String) -> Unit,
    onOpenArtist: (String) -> Unit,
    onOpenPlaylist: (String, String?) -> Unit,
) {
    // Created without a key, so one ChartsViewModel serves this ViewModelStore and coming back to
    // the screen within it reuses the loaded charts.
    val viewModel: ChartsViewModel = viewModel { ChartsViewModel(container.client) }
    val state by viewModel.state.collectAsState()
    val actions = rememberFeedActions(container, onOpenAlbum, onOpenArtist, onOpenPlaylist)
    when (val s = state) {
        is UiState.Loading -> LoadingPanel()
        is UiState.Error -> ErrorPanel(s.message, viewModel::load)
        is UiState.Content -> LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The heading appears only with content; the loading and error states have no title.
            item {
                Text(
                    stringResource(R.string.charts),
                    modifier = Modifier.padding(16.dp),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Here s.data is the section list itself, while the detail screens' data objects wrap
            // their tracks or sections.
            items(s.data) { section -> FeedSection(section, actions) }
        }
    }
}
