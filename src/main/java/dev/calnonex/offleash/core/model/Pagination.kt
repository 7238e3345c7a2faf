package dev.calnonex.offleash.core.model

/**
 * Returns the [incoming] tracks whose video id is neither in [existing] nor repeated earlier
 * in [incoming], so a paginated read never appends tracks the list already holds.
 */
fun newTracksOnly(existing: List<Track>, incoming: List<Track>): List<Track> {
    val seen = existing.mapTo(mutableSetOf(), Track::videoId)
    // Adding to seen also drops repeats within incoming; the first occurrence wins.
    return incoming.filter { seen.add(it.videoId) }
}
