package dev.calnonex.offleash.core.model

/**
 * An album as it appears on a list — a search result or a home shelf cell.
 *
 * @param year Kept as free-form text rather than parsed.
 */
data class AlbumSummary(
    val browseId: String,
    val title: String,
    val artist: String?,
    val year: String?,
    val thumbnailUrl: String?,
)
