package dev.calnonex.offleash.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.ContinuationTracker
import dev.calnonex.offleash.core.model.PlaylistPage
import dev.calnonex.offleash.core.model.newTracksOnly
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
 * Loads a playlist's tracks plus its continuation pages. Continuation dedupe
 * follows the shared [ContinuationTracker] policy.
 */
class PlaylistViewModel(
    private val client: YoutubeiClient,
    private val browseId: String,
    private val params: String?,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState<PlaylistPage>>(UiState.Loading)
    val state: StateFlow<UiState<PlaylistPage>> = _state

    private val continuationTracker = ContinuationTracker()
    private var loadJob: Job? = null
    private var loadingMore = false

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore

    /** User-facing message when an append fails; null when there is none. */
    private val _loadMoreError = MutableStateFlow<String?>(null)
    val loadMoreError: StateFlow<String?> = _loadMoreError

    init {
        load()
    }

    /** Re-runs the initial page load. */
    fun load() {
        _state.value = UiState.Loading
        _hasMore.value = false
        _loadMoreError.value = null
        continuationTracker.reset()
        // Cancelling the previous load makes its isActive check fail, so an older response cannot
        // overwrite this one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(Dispatchers.IO) {
            var loaded: PlaylistPage? = null
            val next = try {
                loaded = client.playlist(browseId, params, null)
                UiState.Content(loaded)
            } catch (e: Exception) {
                // Cancellation is rethrown rather than shown as an error, so a superseded load
                // ends quietly.
                if (e is CancellationException) throw e
                UiState.Error(ErrorMessages.userMessage(e))
            }
            if (!isActive) return@launch
            // The tracker only starts after a successful fetch. On failure it stays reset and
            // hasMore stays false.
            loaded?.let { continuationTracker.start(it.continuation) }
            _state.value = next
            _hasMore.value = continuationTracker.current != null
        }
    }

    /**
     * Appends the next continuation page. After the network call the tracks are
     * only appended if the current page still ends at the token that started the
     * load, and nothing is updated if the coroutine is no longer active.
     */
    fun loadMore() {
        val token = continuationTracker.current ?: return
        // Only one append runs at a time. The flag is cleared in the finally block, including on
        // cancellation.
        if (loadingMore) return
        _state.value as? UiState.Content ?: return
        loadingMore = true
        _loadMoreError.value = null
        // This job is not kept in loadJob, so load() does not cancel it. The continuation check
        // below keeps its tracks off a newer page.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val cont = client.playlistContinuation(token, null)
                // Every failure mode past this point (old scroll, wrong context,
                // repeated token) yields false → no-op.
                if (!continuationTracker.tryAdvance(token, cont.continuation)) return@launch
                // This is read after tryAdvance, so it is the token the tracker just moved to,
                // which may be null.
                val latest = continuationTracker.current
                if (!isActive) return@launch
                val live = (_state.value as? UiState.Content)?.data
                // If load() replaced the page meanwhile, its continuation differs from token and
                // nothing is appended.
                if (live != null && live.continuation == token) {
                    _state.value = UiState.Content(
                        live.copy(
                            tracks = live.tracks + newTracksOnly(live.tracks, cont.tracks),
                            continuation = latest,
                        )
                    )
                }
                _hasMore.value = continuationTracker.current != null
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (isActive) _loadMoreError.value = ErrorMessages.userMessage(e)
            } finally {
                loadingMore = false
            }
        }
    }
}
