package dev.calnonex.offleash.core.model

/** The outcome of a lyrics lookup. */
sealed interface LyricsResult {
    /** Lyrics were found; [source] names where they came from. */
    data class Found(val lines: List<LyricsLine>, val source: String) : LyricsResult

    /** No lyrics; [reason] says why, in words for the user. */
    data class Unavailable(val reason: String) : LyricsResult
}
