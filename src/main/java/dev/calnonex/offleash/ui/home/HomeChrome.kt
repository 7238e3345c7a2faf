package dev.calnonex.offleash.ui.home

import dev.calnonex.offleash.core.model.HomeChip

/**
 * Resolves a greeting for the hero panel from the hour-of-day. Hours 0..4 fall to
 * "Good evening".
 */
fun greetingForHour(hourOfDay: Int): String = when (hourOfDay) {
    in 5..11 -> "Good morning"
    in 12..16 -> "Good afternoon"
    else -> "Good evening"
}

/**
 * Builds the chrome state for a loaded feed: the greeting is shown together with
 * the feed's [chips].
 */
fun homeChromeState(chips: List<HomeChip>): HomeChromeState =
    HomeChromeState(showGreeting = true, chips = chips)

/**
 * Classifies a feed [title] onto a [HomeSectionKind] by trimmed, case-folded
 * matching. Unknown or null titles resolve to [HomeSectionKind.OTHER].
 */
fun classifyHomeSection(title: String?): HomeSectionKind =
    when (title?.trim()?.lowercase()) {
        "listen again" -> HomeSectionKind.LISTEN_AGAIN
        "forgotten favorites", "forgotten favourites" -> HomeSectionKind.FORGOTTEN_FAVORITES
        else -> HomeSectionKind.OTHER
    }
