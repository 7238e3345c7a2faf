package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.Track

/*
 * Pre-warming of the next track: once the current track is within
 * [PREFETCH_LEAD_MS] of its end, the next track's source is fetched ahead so
 * the track change has nothing left to fetch. A stashed entry is only handed
 * out for the same track, while fresh enough, and never on a retry or a
 * recovery start; otherwise the source simply resolves fresh.
 *
 * Pure decisions only.
 */

/** How far ahead of the current track's end the pre-warm is kicked. */
internal const val PREFETCH_LEAD_MS = 60_000L

/** Wall-clock window within which a warmed next-track item is still valid;
 *  older entries are not taken and resolve fresh instead. */
internal const val PREFETCH_MAX_AGE_MS = 5 * 60_000L

/**
 * The track to pre-warm: none at queue end, and none when the next track is
 * the current track itself (pre-warming it would load the playing item twice).
 */
internal fun prefetchCandidate(current: Track?, next: Track?): Track? =
    if (next != null && next !== current) next else null

/**
 * Should this stash entry be handed to the player, given the queue position
 * that needs a source right now? Refuses on: retry or recovery start (the
 * stash's warmed head may be the thing that just failed), no entry, entry
 * for a different track, or an entry with a negative age or one older than
 * [PREFETCH_MAX_AGE_MS].
 */
internal fun prefetchConsumeVerdict(
    stashEntry: Track?,
    requested: Track,
    isRetry: Boolean,
    recoverySeekMs: Long,
    ageMs: Long,
): PrefetchConsume = when {
    // Retry and recovery starts are checked first, so even a matching, fresh stash entry is
    // refused on them.
    isRetry || recoverySeekMs > 0L -> PrefetchConsume.RESOLVE_FRESH
    // The match is by reference identity, so an equal but separate Track instance does not count
    // as the same track.
    stashEntry == null || stashEntry !== requested -> PrefetchConsume.RESOLVE_FRESH
    // A negative age is refused rather than treated as fresh. The bound is inclusive: an age of
    // 300_000 is taken, 300_001 is not.
    ageMs < 0 || ageMs > PREFETCH_MAX_AGE_MS -> PrefetchConsume.RESOLVE_FRESH
    else -> PrefetchConsume.TAKE
}

/**
 * Should the pre-warm fire now, given the current track's clock position?
 * Window: within [PREFETCH_LEAD_MS] of a *known* end (inclusive). A
 * non-positive duration (unknown or zero-length) or a negative position
 * never fires.
 */
internal fun prefetchDueByPosition(durationMs: Long, positionMs: Long): Boolean =
    if (durationMs <= 0L || positionMs < 0L) {
        false
    } else {
        val remaining = durationMs - positionMs
        // For duration 200_000, position 140_000 leaves 60_000 and fires. A position past the end
        // gives a negative remainder and never fires.
        remaining in 0..PREFETCH_LEAD_MS
    }

/** [prefetchConsumeVerdict]'s answer: hand the stash to the player, or resolve afresh. */
internal enum class PrefetchConsume { TAKE, RESOLVE_FRESH }
