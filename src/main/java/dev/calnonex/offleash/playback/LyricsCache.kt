package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.LyricsResult

/**
 * Bounded, in-memory, LRU cache of resolved [LyricsResult]s keyed by video id.
 *
 * Oldest (least-recently-used) entries are evicted past [maxEntries]; both reads ([get]) and
 * writes ([put]) count as use. Pure Kotlin (no Android/Dagger).
 * Concurrency-safe: every operation synchronizes on the cache.
 */
class LyricsCache(private val maxEntries: Int = 24) {
  /**
   * The `true` argument selects access order, so a get() also moves an entry to the youngest end.
   * That is what makes reads count as use.
   */
  private val entries: LinkedHashMap<String, LyricsResult> =
    object : LinkedHashMap<String, LyricsResult>(16, 0.75f, true) {
      // Runs after each insert and drops only the single eldest entry, so size never settles above
      // maxEntries.
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, LyricsResult>): Boolean =
        size > maxEntries
    }

  @Synchronized
  fun get(videoId: String): LyricsResult? = entries[videoId]

  @Synchronized
  fun put(videoId: String, result: LyricsResult) {
    entries[videoId] = result
  }

  @Synchronized
  fun clear() = entries.clear()

  @Synchronized
  fun size(): Int = entries.size
}
