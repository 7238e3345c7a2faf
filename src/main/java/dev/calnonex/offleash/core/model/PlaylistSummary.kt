/*
 * Holds one playlist's listing fields; author, track count and thumbnail are nullable.
 */
package dev.calnonex.offleash.core.model

data class PlaylistSummary(
    val browseId: String,
    val title: String,
    val author: String?,
    val trackCount: Int?,
    val thumbnailUrl: String?,
)
