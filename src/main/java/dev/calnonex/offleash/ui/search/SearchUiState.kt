/*
 * Describes each search screen state: idle, loading, results paired with their query, or an error
 * message.
 */
package dev.calnonex.offleash.ui.search

import dev.calnonex.offleash.core.model.SearchResults

sealed interface SearchUiState {
    data object Idle : SearchUiState
    data object Loading : SearchUiState
    data class Content(val results: SearchResults, val query: String) : SearchUiState
    data class Error(val message: String) : SearchUiState
}
