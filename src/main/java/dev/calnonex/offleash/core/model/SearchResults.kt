package dev.calnonex.offleash.core.model

/**
 * Search results grouped into sections, along with the filters offered for them.
 */
data class SearchResults(
    val sections: List<Section>,
    val filters: List<SearchFilter>,
    /** Token for fetching the next page, if any. */
    val continuation: String? = null,
)
