package dev.calnonex.offleash.core.model

/**
 * One parsed lyric line. [startMs] is null when the source is unsynced; for synced lyrics it
 * is the line's onset in milliseconds from track start.
 */
data class LyricsLine(
    val text: String,
    val startMs: Long? = null,
)
