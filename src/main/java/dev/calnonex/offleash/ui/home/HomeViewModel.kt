package dev.calnonex.offleash.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.HomeChip
import dev.calnonex.offleash.core.model.HomeFeed
import dev.calnonex.offleash.ui.ErrorMessages
import dev.calnonex.offleash.ui.components.UiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class HomeViewModel(
    private val client: YoutubeiClient,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState<HomeFeed>>(UiState.Loading)
    val state: StateFlow<UiState<HomeFeed>> = _state

    // Selected chip; null = the untargeted main feed.
    private val _selectedChip = MutableStateFlow<HomeChip?>(null)
    val selectedChip: StateFlow<HomeChip?> = _selectedChip

    private var loadJob: Job? = null

    fun load() {
        loadFeed(chip = null, carryChips = false)
    }

    /**
     * Selects a [chip] and reloads the feed scoped to it. Tapping the SAME chip
     * again clears the filter back to the untargeted main feed (toggle).
     */
    fun onChipClick(chip: HomeChip) {
        if (_selectedChip.value == chip) {
            loadFeed(chip = null)
        } else {
            loadFeed(chip = chip)
        }
    }

    /**
     * @param carryChips when true (chip switch), the feed's current chips are kept
     *   if the new response has none. The plain [load] passes false so an initial
     *   load adopts the response's own chips.
     */
    private fun loadFeed(chip: HomeChip?, carryChips: Boolean = true) {
        // Chips are captured before state becomes Loading below, because after that there are none
        // to read.
        val keptChips = if (carryChips) {
            (_state.value as? UiState.Content)?.data?.chips
        } else {
            null
        }
        // The selection updates before the fetch, so the chosen chip shows while the feed loads.
        _selectedChip.value = chip
        _state.value = UiState.Loading
        // Cancelling the previous job makes its isActive check fail, so a chip tapped quickly
        // after another cannot show the earlier chip's feed.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            val next = try {
                var home = client.homeFeed(chip = chip)
                // Keep the previous chips when the response has none.
                if (home.chips.isEmpty() && !keptChips.isNullOrEmpty()) {
                    home = home.copy(chips = keptChips)
                }
                UiState.Content(home)
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled load neither sets an error nor
                // overwrites the newer one.
                if (e is CancellationException) throw e
                UiState.Error(ErrorMessages.userMessage(e))
            }
            // A newer load superseded this one — do not clobber its state.
            if (!isActive) return@launch
            _state.value = next
        }
    }
}
