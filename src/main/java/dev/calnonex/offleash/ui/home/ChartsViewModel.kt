/*
 * Loads the chart sections when the view model is created and on each later load call, publishing
 * Loading, then Content or Error, through one StateFlow. Each load cancels the previous job, and a
 * cancelled job returns before writing, so only the newest request sets the state.
 */
package dev.calnonex.offleash.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.ui.ErrorMessages
import dev.calnonex.offleash.ui.components.UiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChartsViewModel(
    private val client: YoutubeiClient,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState<List<Section>>>(UiState.Loading)
    val state: StateFlow<UiState<List<Section>>> = _state

    private var loadJob: Job? = null

    init {
        load()
    }

    /** Re-runs the load. */
    fun load() {
        _state.value = UiState.Loading
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val next = try {
                UiState.Content(client.charts())
            } catch (e: Exception) {
                // Cancellation is rethrown instead of being shown as an error, so a superseded
                // load ends quietly.
                if (e is CancellationException) throw e
                UiState.Error(ErrorMessages.userMessage(e))
            }
            if (!isActive) return@launch
            _state.value = next
        }
    }
}
