package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.data.SpotifyImporter

/** State of the Spotify import screen. */
sealed interface ImportUiState {
    /** Initial state, before an import starts. */
    data object Entry : ImportUiState

    /** Actively importing. */
    data class Working(val done: Int, val total: Int) : ImportUiState

    /** Finished; holds the import report. */
    data class Done(val report: SpotifyImporter.Report) : ImportUiState

    /**
     * The import ended with an error; message holds the text to show.
     */
    data class Failed(val message: String) : ImportUiState
}
