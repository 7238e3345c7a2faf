package dev.calnonex.offleash.core.spotify

/**
 * One Spotify playlist: its name and its tracks with durations.
 */
data class SpotifyPlaylistListing(
    val name: String,
    val tracks: List<SpotifyTrackEntry>,
    /** The count Spotify reported for the playlist, or null when it does not say. */
    val totalCount: Int?,
    /** Whether every reported track was read. */
    val complete: Boolean,
)
