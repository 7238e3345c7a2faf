/*
 * Models a screen's load as Loading, Content carrying data, or Error carrying a display message.
 */
package dev.calnonex.offleash.ui.components

/** Generic load-state for content screens. */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Content<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
