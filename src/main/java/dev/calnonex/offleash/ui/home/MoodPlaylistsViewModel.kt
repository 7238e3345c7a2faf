/*
 * Loads the playlist sections for one mood category into a state flow that starts as Loading and
 * ends as Content or Error. The init block starts the first load, and each later call to load
 * restarts it so only the newest request can publish.
 */
package dev.calnonex.offleash.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.MoodCategory
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.ui.ErrorMessages
import dev.calnonex.offleash.ui.components.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Playlists within one mood/genre category. */
class MoodPlaylistsViewModel(
    private val client: YoutubeiClient,
    private val category: MoodCategory,
) : ViewModel() {
    /**
     * Holds the request in flight so that a new load can cancel it.
     */
    private var loadJob: Job? = null

    private val _state = MutableStateFlow<UiState<List<Section>>>(UiState.Loading)
    val state: StateFlow<UiState<List<Section>>> = _state

    init {
        load()
    }

    fun load() {
        _state.value = UiState.Loading
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val result = try {
                UiState.Content(client.moodPlaylists(category))
            } catch (e: Exception) {
                // Cancellation is rethrown so that a superseded or cleared load ends quietly
                // instead of turning into an Error.
                if (e is CancellationException) throw e
                UiState.Error(ErrorMessages.userMessage(e))
            }
            if (isActive) _state.value = result
        }
    }
}
