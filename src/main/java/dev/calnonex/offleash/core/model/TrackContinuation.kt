package dev.calnonex.offleash.core.model

/**
 * A page of tracks plus the continuation token for the next page.
 *
 * A null [continuation] means there are no more pages.
 */
data class TrackContinuation(
    val tracks: List<Track>,
    val continuation: String?,
)
