package dev.calnonex.offleash.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.AlbumPage
import dev.calnonex.offleash.ui.ErrorMessages
import dev.calnonex.offleash.ui.components.UiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Loads one album's [AlbumPage] by browse id. The browse id is a constructor
 * input, so each id gets its own instance.
 */
class AlbumViewModel(
    private val client: YoutubeiClient,
    private val browseId: String,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState<AlbumPage>>(UiState.Loading)
    val state: StateFlow<UiState<AlbumPage>> = _state

    private var loadJob: Job? = null

    /**
     * Loading starts on construction; screens need not call load() first.
     */
    init {
        load()
    }

    /**
     * Also the retry entry point: each call resets to Loading and restarts the fetch.
     */
    fun load() {
        _state.value = UiState.Loading
        // Cancel any in-flight load so only the latest call can publish a result.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val next = try {
                UiState.Content(client.album(browseId))
            } catch (e: Exception) {
                // Re-throw cancellation so a cancelled load isn't reported
                // as an error
                if (e is CancellationException) throw e
                // Any other failure becomes a user-facing message instead of escaping the
                // coroutine.
                UiState.Error(ErrorMessages.userMessage(e))
            }
            // A cancelled load must not overwrite the state of a newer load()
            if (isActive) _state.value = next
        }
    }
}
