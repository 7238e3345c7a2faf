package dev.calnonex.offleash.ui.home

import dev.calnonex.offleash.core.model.HomeChip

/**
 * Chrome decisions for a loaded home feed.
 *
 * @property showGreeting whether the hour greeting panel is shown for this load.
 * @property chips the feed's chips to show.
 */
data class HomeChromeState(
    val showGreeting: Boolean,
    val chips: List<HomeChip>,
)
