package dev.calnonex.offleash.core.model

/** The Home page: its sections and the filter chips offered above them. */
data class HomeFeed(
    val sections: List<Section>,
    val chips: List<HomeChip>,
)
