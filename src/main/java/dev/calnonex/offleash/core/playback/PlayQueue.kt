package dev.calnonex.offleash.core.playback

import dev.calnonex.offleash.core.model.Track
import kotlin.random.Random

/**
 * The queue and the navigation logic that decides what follows what. The
 * player owns an instance of this and asks it "what next?" after every track.
 * Pure and synchronous, so it is easy to unit-test.
 *
 * Model: the queue is the ordered list of a playlist/album/mix. Shuffle does
 * not reorder `tracks`; it changes the *playback order* seen by [next], so a
 * shuffled queue survives toggling repeat without the user's list scrambling.
 *
 *  - [next] honours repeat: OFF stops at the end, ALL wraps to the start; ONE
 *    is left to the caller.
 *  - [previous] walks back through playback history, else (unshuffled) steps
 *    back one index and stops at index 0.
 */
class PlayQueue(private val random: Random = Random.Default) {

    /**
     * Only setQueue, playIndex, append and insertNext replace this, so the index bookkeeping below
     * is always rebuilt or remapped alongside it.
     */
    var tracks: List<Track> = emptyList()
        private set
    var currentIndex: Int = -1
        private set
    var shuffle: Boolean = false
        set(value) {
            // Setting the same value again must not reshuffle, or the remaining shuffled order
            // would change under the user.
            if (field == value) return
            field = value
            // Turning shuffle off empties the upcoming order so next() walks by index; turning it
            // on draws a fresh pass that excludes the playing track.
            rebuildUpcoming()
        }
    var repeatMode: RepeatMode = RepeatMode.OFF

    /** Indices already played, in order — the playback back-history stack. */
    private val history = ArrayList<Int>()
    /**
     * -1 means no history; otherwise history[historyPos] is always currentIndex.
     */
    private var historyPos = -1
    /** Shuffled remaining indices in the current pass (shuffle mode only). */
    private val upcoming = ArrayDeque<Int>()

    /**
     * The ordered shuffle pool for a repeat-ALL reshuffle: every queue index
     * except the one that just finished, in random order. Built during the last
     * upcoming track's dwell (see [peekNext]) and consumed by [next], so the
     * track that should follow is known before the dwell rather than committed
     * to a fresh shuffle boundary.
     */
    private var pendingReshuffle: List<Int>? = null

    /**
     * A fresh shuffled pass: every queue index except the current one, in
     * random order.
     */
    private fun generateReshufflePool(): List<Int> =
        tracks.indices.filter { it != currentIndex }.shuffled(random)

    /** Build a fresh shuffled order of every index except the one playing now. */
    private fun rebuildUpcoming() {
        upcoming.clear()
        pendingReshuffle = null
        if (shuffle && tracks.size > 1) {
            upcoming.addAll(generateReshufflePool())
        }
    }

    /** Replace the queue and start at [startIndex]. */
    fun setQueue(tracks: List<Track>, startIndex: Int = 0) {
        this.tracks = tracks
        history.clear()
        historyPos = -1
        if (tracks.isEmpty()) { currentIndex = -1; upcoming.clear(); pendingReshuffle = null; return }
        // A start index out of range is clamped rather than rejected, e.g. 10 with 3 tracks starts
        // at 2 and -4 starts at 0.
        val start = startIndex.coerceIn(0, tracks.lastIndex)
        currentIndex = start
        history += start
        historyPos = 0
        rebuildUpcoming()
    }

    fun current(): Track? = tracks.getOrNull(currentIndex)

    private fun moveTo(index: Int): Track {
        // Drop any "redo" future beyond the current position, then append.
        while (history.size > historyPos + 1) history.removeAt(history.lastIndex)
        history += index
        historyPos++
        currentIndex = index
        return tracks[index]
    }

    /**
     * Advance to the next track, or null when playback should stop. Honours
     * repeat: ALL wraps, OFF stops at the end. First re-walks any "next"
     * history (after going back); when shuffled, then draws from the shuffled
     * upcoming order, and repeat-ALL reshuffles into a fresh pass rather than
     * cycling round-robin. The chosen track is recorded in history.
     */
    fun next(): Track? {
        // currentIndex is -1 only before any queue is set or after an empty one.
        if (tracks.isEmpty() || currentIndex < 0) return null
        if (historyPos < history.lastIndex) {
            // Walk forward through "next" history the user already went back through.
            historyPos++
            currentIndex = history[historyPos]
            return current()
        }
        val next = if (shuffle) {
            if (upcoming.isEmpty()) {
                if (repeatMode != RepeatMode.ALL) return null
                // With one track the reshuffle pool would be empty, so the same index is replayed
                // and recorded in history again.
                if (tracks.size == 1) return moveTo(currentIndex) // repeat-ALL single track
                // Consume the pool the prior track's peekNext() pre-generated,
                // so that track is the one that actually lands next; fall back
                // to a fresh shuffle if none was pre-generated.
                val pool = pendingReshuffle ?: generateReshufflePool()
                pendingReshuffle = null
                upcoming.addAll(pool)
            }
            // The pool excludes the finished index and has size - 1 entries, at least one here, so
            // the track just heard never repeats back to back across passes.
            upcoming.removeFirst()
        } else {
            val n = currentIndex + 1
            when {
                n <= tracks.lastIndex -> n
                repeatMode == RepeatMode.ALL -> 0
                else -> return null
            }
        }
        return moveTo(next)
    }

    /**
     * The track that [next] would advance to, without actually advancing. Null
     * when there is nothing after the current track.
     *
     * In shuffle mode with repeat-ALL and no upcoming tracks left, a fresh
     * pass is generated here and stashed in [pendingReshuffle] for [next] to
     * consume, so the track peeked (e.g. for gapless prefetch) is the one that
     * actually plays next.
     */
    fun peekNext(): Track? {
        if (tracks.isEmpty() || currentIndex < 0) return null
        // Forward history wins over the shuffle and index order, matching the first branch of
        // next().
        if (historyPos < history.lastIndex) return tracks[history[historyPos + 1]]
        return if (shuffle) {
            upcoming.firstOrNull()?.let { tracks[it] }
                ?: when {
                    repeatMode == RepeatMode.ALL && tracks.size == 1 -> current()
                    repeatMode == RepeatMode.ALL -> {
                        // Repeat-ALL: pre-commit next()'s reshuffled pass here
                        // (prefetch happens during the dwell before next() runs),
                        // so the track peeked is the one that actually lands next.
                        val pool = pendingReshuffle ?: generateReshufflePool().also { pendingReshuffle = it }
                        // Although this only peeks, it stores the pool so next() draws the same
                        // first track.
                        pool.firstOrNull()?.let { tracks[it] }
                    }
                    else -> null
                }
        } else {
            when {
                currentIndex + 1 <= tracks.lastIndex -> tracks[currentIndex + 1]
                repeatMode == RepeatMode.ALL -> tracks[0]
                else -> null
            }
        }
    }

    /**
     * Step back. With history behind us, re-plays it (returns the prior track
     * and leaves it current). Otherwise, while in order, steps index-1 and
     * stops at 0 (no wrap-back). Returns null when there is nowhere to go.
     */
    fun previous(): Track? {
        if (tracks.isEmpty() || currentIndex < 0) return null
        return if (historyPos > 0) {
            historyPos--
            currentIndex = history[historyPos]
            current()
        } else if (!shuffle && currentIndex > 0) {
            // Index-order: step back one, no wraparound to the end on repeat-ALL.
            val prev = currentIndex - 1
            // Prepending keeps the old current track at position 1 as forward history, so a
            // following next() re-walks to it.
            history.add(0, prev)
            historyPos = 0
            currentIndex = prev
            current()
        } else {
            null
        }
    }

    /** Jump straight to [index] (for tapping a row in the queue screen). */
    fun playIndex(index: Int): Track? {
        if (index !in tracks.indices) return null
        // Jumping discards all history, so previous() cannot return to the track played before the
        // tap.
        history.clear(); history += index; historyPos = 0
        currentIndex = index
        rebuildUpcoming()
        return current()
    }

    /** Append [track] to the end of the queue. */
    fun append(track: Track) {
        // On an empty queue the track becomes current at index 0, as with setQueue.
        if (tracks.isEmpty()) { setQueue(listOf(track), 0); return }
        val newIndex = tracks.size
        tracks = tracks + track
        if (shuffle) {
            // Don't disturb the unplayed portion — slot the new track into the
            // remaining upcoming order. If a repeat-ALL reshuffle pool was
            // already pre-generated (see [peekNext]), slot it into that instead,
            // so the track about to land isn't silently changed.
            val pending = pendingReshuffle
            // A pending pool exists only while upcoming is empty, so the new index goes to the end
            // of the next pass.
            if (pending != null) {
                pendingReshuffle = pending + newIndex
            } else {
                upcoming.addLast(newIndex)
            }
        }
    }

    /** Append a batch of tracks. */
    fun appendAll(newTracks: List<Track>) = newTracks.forEach { append(it) }

    /**
     * Insert [track] immediately after the current track (manual "play next").
     * Every queue index at or after the insertion point shifts up by one, so
     * `history`, `upcoming` and [pendingReshuffle] are all remapped here.
     */
    fun insertNext(track: Track) {
        if (tracks.isEmpty() || currentIndex < 0) { setQueue(listOf(track), 0); return }
        val insertAt = currentIndex + 1
        // Drop any redo-future so the inserted track lands directly after us.
        while (history.size > historyPos + 1) history.removeAt(history.lastIndex)
        // Indices at/after the insertion point all shift up one.
        for (i in history.indices) if (history[i] >= insertAt) history[i] += 1
        // ArrayDeque has no in-place map, so the remapped order is rebuilt in the same sequence.
        val reshifted = upcoming.map { if (it >= insertAt) it + 1 else it }
        upcoming.clear()
        upcoming.addAll(reshifted)
        // The pool was drawn without the current index; the inserted track now plays before it, so
        // the current index joins the pass and the inserted one stays out.
        pendingReshuffle = pendingReshuffle?.map { if (it >= insertAt) it + 1 else it }?.plus(currentIndex)
        tracks = tracks.toMutableList().apply { add(insertAt, track) }
        // Unshuffled, currentIndex + 1 already reaches the inserted track; shuffled, it must be
        // put at the front of upcoming.
        if (shuffle) upcoming.addFirst(insertAt)
    }
}
