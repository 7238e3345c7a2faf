package dev.calnonex.offleash.core.model

/**
 * A parsed album page — the album, its description and its tracks.
 *
 * @param album       the album this page describes.
 * @param description The "About" blurb, when the response carries one.
 * @param tracks      The album's tracks.
 */
data class AlbumPage(
    val album: AlbumSummary,
    val description: String?,
    val tracks: List<Track>,
)
