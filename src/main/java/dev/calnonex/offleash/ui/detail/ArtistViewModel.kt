/*
 * Fetches the artist page for a fixed browse id on the IO dispatcher and exposes Loading, then
 * Content or an Error message, as a state flow for screens to observe. Construction starts the
 * first load, and each later load() cancels the previous job.
 */
package dev.calnonex.offleash.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.ArtistPage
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
 * Loads one artist's [ArtistPage] by browse id. Same per-id ViewModel shape as
 * [AlbumViewModel].
 */
class ArtistViewModel(
    private val client: YoutubeiClient,
    private val browseId: String,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState<ArtistPage>>(UiState.Loading)
    val state: StateFlow<UiState<ArtistPage>> = _state

    private var loadJob: Job? = null

    init {
        load()
    }

    fun load() {
        _state.value = UiState.Loading
        // Cancelling first stops an older fetch from racing this one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val next = try {
                UiState.Content(client.artist(browseId))
            } catch (e: Exception) {
                // Re-throw cancellation so a cancelled load isn't reported as an error
                if (e is CancellationException) throw e
                UiState.Error(ErrorMessages.userMessage(e))
            }
            // Skips the write when a newer load() cancelled this job, so stale results never
            // replace newer state.
            if (isActive) _state.value = next
        }
    }
}
