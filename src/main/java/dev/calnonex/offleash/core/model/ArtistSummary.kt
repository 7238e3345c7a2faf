package dev.calnonex.offleash.core.model

/**
 * An artist as it appears on a list. Carries only what the list draws; the artist page
 * fetches the rest by [browseId].
 */
data class ArtistSummary(
    val browseId: String,
    val name: String,
    val thumbnailUrl: String?,
    val detail: String?,
)
