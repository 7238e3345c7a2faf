package dev.calnonex.offleash.core.model

/** A playlist with its tracks. [continuation] holds the token for the next batch, if any. */
data class PlaylistPage(
    val title: String,
    val author: String?,
    val thumbnailUrl: String?,
    val tracks: List<Track>,
    val continuation: String? = null,
)
