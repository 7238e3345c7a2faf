package dev.calnonex.offleash.core.playback

import dev.calnonex.offleash.core.model.StreamInfo

/**
 * A resolved stream, the road that served it ("account" or "anonymous") and every attempt made,
 * in order.
 */
data class ResolvedStream(
    val info: StreamInfo,
    val servedVia: String,
    val attempts: List<RoadAttempt>,
)

/** One try on a road and how it ended, e.g. `served:IOS` or `PlayerRefused:IOS`. */
data class RoadAttempt(val road: String, val outcome: String)
