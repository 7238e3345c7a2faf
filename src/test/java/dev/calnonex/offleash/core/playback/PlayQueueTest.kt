/*
 * Tests the play queue's cursor: how next and previous walk the list and a history of played
 * tracks, how repeat mode ALL wraps at the end, how shuffle visits the other tracks once without
 * reordering the stored list, and how insertNext and append place new tracks. Each case builds a
 * fresh PlayQueue with setQueue first, and shuffled queues get a seeded Random so their order
 * repeats from run to run.
 */
package dev.calnonex.offleash.core.playback

import dev.calnonex.offleash.core.model.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.random.Random

class PlayQueueTest {
    /**
     * Builds a Track whose id and title are both the given string, with every other field empty or
     * null.
     */
    private fun t(id: String) = Track(id, id, emptyList(), null, null, null, null, null)
    private val abc = listOf(t("a"), t("b"), t("c"))
    /**
     * Gives null once next() has nothing left, which the expected lists spell as null.
     */
    private fun PlayQueue.nextId() = next()?.videoId

    @Test
    fun nextAndPreviousWalkTheQueueAndItsHistory() {
        val q = PlayQueue().apply { setQueue(abc) }
        // From index 0 ("a"), next gives b, then c, then null at the end under the default repeat
        // mode, and the current track stays c.
        assertEquals(listOf("b", "c", null), List(3) { q.nextId() })
        // Previous walks the history back from c: b, then a, then null at the start.
        assertEquals(listOf("b", "a", null), List(3) { q.previous()?.videoId })
        assertEquals("b", q.nextId()) // forward history is walked again
        // Without history, previous steps back by index and next returns to where it was.
        val fromEnd = PlayQueue().apply { setQueue(abc, startIndex = 9) }
        assertEquals("c", fromEnd.current()?.videoId)
        assertEquals("b", fromEnd.previous()?.videoId)
        assertEquals("c", fromEnd.nextId())
    }

    @Test
    fun repeatAllWrapsAndOffStops() {
        val q = PlayQueue().apply { setQueue(abc, 2) }
        // At the last index with repeat off there is nothing to peek.
        assertNull(q.peekNext())
        q.repeatMode = RepeatMode.ALL
        assertEquals("a", q.peekNext()?.videoId)
        assertEquals("a", q.nextId())
    }

    @Test
    fun shufflePlaysEveryOtherTrackOnceThenReshufflesOnRepeatAll() {
        val tracks = List(6) { t("$it") }
        val q = PlayQueue(Random(7)).apply { setQueue(tracks, 2); shuffle = true }
        // Five calls to next, sorted, equal every id except the starting "2", so each other track
        // plays exactly once.
        assertEquals(tracks.map { it.videoId } - "2", List(5) { q.nextId()!! }.sorted())
        assertEquals(tracks, q.tracks) // the list itself is not reordered
        // Once every track has played, next gives null unless repeat is on.
        assertNull(q.nextId())
        q.repeatMode = RepeatMode.ALL
        val last = q.current()
        val peeked = q.peekNext()
        // After the reshuffle under ALL, the next track differs from the one just played, and
        // peekNext names the same track that next() then returns.
        assertNotEquals(last, peeked)
        assertEquals(peeked, q.next())
    }

    @Test
    fun insertNextPlaysNextAndAppendGoesLast() {
        val q = PlayQueue().apply { setQueue(abc) }
        q.insertNext(t("x"))
        q.append(t("z"))
        // insertNext puts x right after the current track a, and append puts z after c.
        assertEquals(listOf("x", "b", "c", "z"), List(4) { q.nextId() })
        val shuffled = PlayQueue(Random(3)).apply { setQueue(abc); shuffle = true }
        shuffled.insertNext(t("x"))
        assertEquals("x", shuffled.nextId())
        shuffled.append(t("z"))
        // Under shuffle the inserted x still comes first, and the appended z comes up among the
        // remaining tracks.
        assertEquals(setOf("b", "c", "z"), List(3) { shuffled.nextId() }.toSet())
        // Appending to an empty queue makes that track current.
        val empty = PlayQueue().apply { append(t("solo")) }
        assertEquals("solo", empty.current()?.videoId)
    }
}
