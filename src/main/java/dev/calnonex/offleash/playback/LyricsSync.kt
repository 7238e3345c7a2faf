package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.LyricsLine

/**
 * Whether [lines] carry any timestamps; keys off [LyricsLine.startMs] alone.
 */
fun lyricsAreSynced(lines: List<LyricsLine>): Boolean = lines.any { it.startMs != null }

/**
 * Index of the line to highlight at [positionMs], or -1 if none yet.
 *
 * Only start times are required — the active line is the one with the latest start time still
 * `<= positionMs`. Pure and O(n).
 */
fun currentLyricsIndex(lines: List<LyricsLine>, positionMs: Long): Int {
  var best = -1
  var bestStart = Long.MIN_VALUE
  lines.forEachIndexed { index, line ->
    val start = line.startMs ?: return@forEachIndexed
    // Lines need not be sorted. For example, starts [0, 5000, 3000] at position 4000 give index 2.
    // With `>=`, ties go to the later index.
    if (start <= positionMs && start >= bestStart) {
      best = index
      bestStart = start
    }
  }
  return best
}
