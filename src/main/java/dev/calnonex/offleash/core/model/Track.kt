/*
 * Holds one track's data; every field except videoId, title and artists is nullable, and
 * heroThumbnailUrl defaults to null.
 */
package dev.calnonex.offleash.core.model

data class Track(
    val videoId: String,
    val title: String,
    val artists: List<String>,
    val artistBrowseId: String?,
    val album: String?,
    val albumBrowseId: String?,
    val durationSeconds: Int?,
    val thumbnailUrl: String?,
    val heroThumbnailUrl: String? = null,
)
