package dev.calnonex.offleash.core.model

/**
 * A parsed artist page, as the ordered sections it rendered.
 */
data class ArtistPage(
    val name: String,
    val thumbnailUrl: String?,
    val sections: List<Section>,
)
