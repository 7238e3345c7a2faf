package dev.calnonex.offleash.core.spotify

/** One track of a Spotify playlist; [durationSeconds] is 0 when unknown. */
data class SpotifyTrackEntry(
    val title: String,
    val artists: List<String>,
    val durationSeconds: Int,
)
