package dev.calnonex.offleash.core.spotify

/** The outcome of reading a playlist's embed page. */
sealed interface SpotifyEmbedResult {
    data class Found(val listing: SpotifyPlaylistListing) : SpotifyEmbedResult

    /** The playlist does not exist or is not public. */
    data object NotPublic : SpotifyEmbedResult

    data class Unreadable(val detail: String) : SpotifyEmbedResult
}
