/*
 * Runs searches through the client and publishes their outcome as state flows for the screen.
 * search() cancels any running search, resets paging, fetches on the IO dispatcher, then publishes
 * Content or Error. loadMore() fetches further chunks by the token ContinuationTracker holds and
 * appends them to the shown Content. Paging progress and paging failures go to hasMore and
 * loadMoreError, so a failed page never replaces results already shown.
 */
package dev.calnonex.offleash.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.calnonex.offleash.core.api.SearchFilters
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.ContinuationTracker
import dev.calnonex.offleash.core.model.SearchFilter
import dev.calnonex.offleash.core.model.SearchResults
import dev.calnonex.offleash.ui.ErrorMessages

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SearchViewModel(private val client: YoutubeiClient) : ViewModel() {

    private val _state = MutableStateFlow<SearchUiState>(SearchUiState.Idle)
    val state: StateFlow<SearchUiState> = _state

    private var searchJob: Job? = null
    /**
     * Set while a page request runs, so repeated loadMore() calls don't overlap; cleared in
     * finally, so a failed or cancelled request still unblocks paging.
     */
    private var loadingMore = false

    private var lastQuery: String = ""
    private var lastFilter: SearchFilter = SearchFilters.ALL
    private val continuationTracker = ContinuationTracker()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore

    private val _loadMoreError = MutableStateFlow<String?>(null)
    val loadMoreError: StateFlow<String?> = _loadMoreError

    fun search(query: String, filter: SearchFilter) {
        val q = query.trim()
        lastQuery = q
        lastFilter = filter
        // Cancel first so the old job sees isActive false and can't publish results or restart the
        // tracker after this reset.
        searchJob?.cancel()
        continuationTracker.reset()
        _hasMore.value = false
        _loadMoreError.value = null
        if (q.isEmpty()) {
            _state.value = SearchUiState.Idle
            return
        }
        _state.value = SearchUiState.Loading
        searchJob = viewModelScope.launch {
            // Kept outside the try so the tracker starts only when the fetch succeeded.
            var results: SearchResults? = null
            val result = try {
                results = withContext(Dispatchers.IO) { client.search(q, filter) }
                SearchUiState.Content(results, q)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SearchUiState.Error(ErrorMessages.userMessage(e))
            }
            if (isActive) {
                if (results != null) {
                    continuationTracker.start(results.continuation)
                }
                _state.value = result
                // False after an error too, since the tracker stays reset and current is then
                // null.
                _hasMore.value = continuationTracker.current != null
            }
        }
    }

    fun loadMore() {
        val token = continuationTracker.current ?: return
        if (loadingMore) return
        // Paging only continues a visible result list; in Idle, Loading or Error the call does
        // nothing.
        _state.value as? SearchUiState.Content ?: return
        loadingMore = true
        _loadMoreError.value = null
        viewModelScope.launch {
            try {
                val more = withContext(Dispatchers.IO) { client.searchContinuation(token) }
                // This job is not stored in searchJob, so a search() started meanwhile doesn't
                // cancel it; a chunk the tracker will not accept is dropped here.
                if (!continuationTracker.tryAdvance(token, more.continuation)) return@launch
                val latest = continuationTracker.current
                if (isActive) {
                    val latestContent = _state.value as? SearchUiState.Content
                    val latestResults = latestContent?.results
                    // Append only if the shown results still end at the token this chunk continues
                    if (latestResults != null && latestContent != null && latestResults.continuation == token) {
                        _state.value = SearchUiState.Content(
                            latestResults.copy(
                                sections = latestResults.sections + more.sections,
                                continuation = latest,
                            ),
                            latestContent.query,
                        )
                    }
                    _hasMore.value = continuationTracker.current != null
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The tracker was not advanced, so the shown results and hasMore stay as they were
                // and loadMore() can retry with the same token.
                if (isActive) _loadMoreError.value = ErrorMessages.userMessage(e)
            } finally {
                loadingMore = false
            }
        }
    }

    fun retry() {
        if (lastQuery.isNotEmpty()) search(lastQuery, lastFilter)
    }
}
