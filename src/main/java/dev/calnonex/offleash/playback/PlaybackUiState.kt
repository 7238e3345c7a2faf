package dev.calnonex.offleash.playback

/**
 * The player's state as the UI shows it; position and duration are in ms, 0 while unknown.
 */
data class PlaybackUiState(
        val isPlaying: Boolean = false,
        val isResolving: Boolean = false,
        val isBuffering: Boolean = false,
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
)
