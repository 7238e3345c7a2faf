/*
 * Loads the list of mood categories into a state flow for the UI, with the same restartable
 * pattern as the per-category playlist loader. Construction starts the first load, and each retry
 * resets the state to Loading and cancels the previous request.
 */
package dev.calnonex.offleash.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.MoodCategory
import dev.calnonex.offleash.ui.ErrorMessages
import dev.calnonex.offleash.ui.components.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * The mood/genre category list. Each category's playlists are loaded by [MoodPlaylistsViewModel].
 */
class MoodsViewModel(
    private val client: YoutubeiClient,
) : ViewModel() {
    private var loadJob: Job? = null

    private val _state = MutableStateFlow<UiState<List<MoodCategory>>>(UiState.Loading)
    val state: StateFlow<UiState<List<MoodCategory>>> = _state

    init {
        load()
    }

    fun load() {
        _state.value = UiState.Loading
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val result = try {
                UiState.Content(client.moods())
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                UiState.Error(ErrorMessages.userMessage(e))
            }
            // A job cancelled after its request returned skips this write, so a stale result
            // cannot overwrite the Loading state of a newer load.
            if (isActive) _state.value = result
        }
    }
}
