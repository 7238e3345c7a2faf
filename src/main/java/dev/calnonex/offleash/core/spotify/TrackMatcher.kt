package dev.calnonex.offleash.core.spotify

import dev.calnonex.offleash.core.model.Track
import kotlin.math.abs

/**
 * Pure matching heuristic: scores streaming-catalog candidates against a source track by title,
 * artist and duration, and keeps only confident matches.
 *
 * Heuristic: normalize titles (strip bracketed noise and version suffixes), score title + artist +
 * duration, take the best candidate above a confidence threshold.
 */
object TrackMatcher {

    /** Below this we treat it as "no confident match" and count the track as unmatched. */
    const val MATCH_THRESHOLD = 0.62

    /** Candidates whose scores lie within this window of each other are treated as a tie and
     * ordered by [tieBreak] — see [bestMatch]. */
    const val TIE_WINDOW = 0.05

    /** Ordered highest → lowest. Title is the strongest signal; artist next; duration confirms. */
    private const val TITLE_WEIGHT = 0.45
    private const val ARTIST_WEIGHT = 0.30
    private const val DURATION_WEIGHT = 0.25

    /**
     * Words that mark a version of a track that differs from the original. Used to break ties in
     * [bestMatch] and to drop a " - …" version suffix in [normalizeTitle].
     */
    private val VERSION_MARKERS = listOf(
        "live", "cover", "karaoke", "tribute", "instrumental",
        "sped up", "slowed", "nightcore", "8d audio", "reverb",
        "music video", "official video", "lyric video", "visualizer",
    )

    /** Bracketed-noise patterns stripped before word matching. */
    private val NOISE_BRACKETS = Regex(
        "\\((?:remaster(?:ed)?[^)]*|official[^)]*|feat\\.[^)]*|ft\\.[^)]*|with [^)]*|from [^)]*|mono|stereo|single version|radio edit|\\d{4} remaster[^)]*)\\)",
        RegexOption.IGNORE_CASE,
    )

    private val NOISE_SQUARE = Regex(
        "\\[(?:official[^]]*|audio|video|lyric[^]]*|hd|4k)\\]",
        RegexOption.IGNORE_CASE,
    )

    private val FEAT_TAIL = Regex("\\s[(\\[]?(?:feat\\.|ft\\.|featuring)\\s.*$", RegexOption.IGNORE_CASE)

    /** Lowercases [text], replaces [NON_WORD] matches with spaces and joins the non-empty words with single spaces. */
    fun normalize(text: String): String = text.lowercase()
        .replace(NON_WORD, " ")
        .split(' ')
        .filter(String::isNotEmpty)
        .joinToString(" ")

    private val NON_WORD = Regex("[^\\p{L}\\p{N}]+")

    /** Strips bracketed noise and a trailing " - …" version suffix, then [normalize]s the rest. */
    fun normalizeTitle(title: String): String {
        var t = title
        t = NOISE_BRACKETS.replace(t, " ")
        t = NOISE_SQUARE.replace(t, " ")
        t = FEAT_TAIL.replace(t, " ")
        val dash = t.indexOf(" - ")
        if (dash > 0) {
            val tail = t.substring(dash + 3).lowercase()
            if (VERSION_MARKERS.any { tail.contains(it) } || tail.contains("remaster") || tail.contains("edit")) {
                t = t.substring(0, dash)
            }
        }
        return normalize(t)
    }

    /**
     * Picks the best-scoring catalog candidate for [source], or null if nothing clears [MATCH_THRESHOLD].
     *
     * Candidates whose scores lie within [TIE_WINDOW] of the best score cannot be told apart by
     * score, so they are ordered by [tieBreak]: the candidate not adding a [VERSION_MARKERS] word
     * sorts first, then one with an album before one without.
     */
    fun bestMatch(source: SpotifyTrackEntry, candidates: List<Track>): Track? {
        val scored = candidates
            .map { it to score(source, it) }
            .filter { (_, score) -> score >= MATCH_THRESHOLD }
        // Ties are measured from the best score, so the order is the same whichever pair is compared.
        val best = scored.maxOfOrNull { it.second } ?: return null
        return scored
            .sortedWith { a, b ->
                // Primary: higher score first. Within [TIE_WINDOW] of the best both are a tie, so
                // defer to the tie-break. Past the window the score wins outright.
                if (best - a.second > TIE_WINDOW || best - b.second > TIE_WINDOW) {
                    (b.second - a.second).compareTo(0.0)
                } else {
                    tieBreak(source, a.first, b.first)
                }
            }
            .firstOrNull()?.first
    }

    /** Negative when [a] should sort earlier (be preferred) than [b], for the same final score. */
    private fun tieBreak(source: SpotifyTrackEntry, a: Track, b: Track): Int {
        val byVersion = versionMarkerPenalty(source, a) - versionMarkerPenalty(source, b)
        if (byVersion != 0) return byVersion
        val aAlbum = !a.album.isNullOrBlank()
        val bAlbum = !b.album.isNullOrBlank()
        return (if (bAlbum) 1 else 0) - (if (aAlbum) 1 else 0) // a candidate with an album sorts first
    }

    /** How many [VERSION_MARKERS] the candidate adds that the source does NOT already contain. 0 = clean. */
    private fun versionMarkerPenalty(source: SpotifyTrackEntry, candidate: Track): Int {
        val sourceTitle = source.title.lowercase()
        val candidateTitle = candidate.title.lowercase()
        return VERSION_MARKERS.count { marker ->
            candidateTitle.contains(marker) && !sourceTitle.contains(marker)
        }
    }

    fun score(source: SpotifyTrackEntry, candidate: Track): Double {
        val titleScore = tokenSimilarity(normalizeTitle(source.title), normalizeTitle(candidate.title))
        val artistScore = artistScore(source, candidate)
        val durationScore = durationScore(source.durationSeconds, candidate.durationSeconds)
        return TITLE_WEIGHT * titleScore + ARTIST_WEIGHT * artistScore + DURATION_WEIGHT * durationScore
    }

    /**
     * Fraction of the source track's artists found in the candidate: an artist counts when it equals,
     * contains or is contained in one of the candidate's artists, or appears in the candidate's title.
     */
    private fun artistScore(source: SpotifyTrackEntry, candidate: Track): Double {
        if (source.artists.isEmpty()) return 0.0
        val candidateArtists = candidate.artists.map(::normalize)
        val candidateTitle = normalize(candidate.title)
        var matched = 0.0
        for (artist in source.artists) {
            val wanted = normalize(artist)
            if (wanted.isEmpty()) continue
            val inArtists = candidateArtists.any { it == wanted || it.contains(wanted) || wanted.contains(it) }
            val inTitle = candidateTitle.contains(wanted)
            if (inArtists || inTitle) matched += 1.0
        }
        return matched / source.artists.size
    }

    /** Degrades in steps with the difference in seconds, reaching zero past 15 s. */
    private fun durationScore(sourceSeconds: Int, candidateSeconds: Int?): Double {
        if (candidateSeconds == null) return 0.5 // unknown: neither rewarded nor punished
        if (sourceSeconds <= 0) return 0.5
        return when (abs(sourceSeconds - candidateSeconds)) {
            in 0..2 -> 1.0
            in 3..5 -> 0.8
            in 6..10 -> 0.5
            in 11..15 -> 0.25
            else -> 0.0
        }
    }

    /** Dice overlap on word sets — robust to word order and small extra/removed words. */
    private fun tokenSimilarity(a: String, b: String): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        if (a == b) return 1.0
        val aTokens = a.split(' ').filter(String::isNotEmpty).toSet()
        val bTokens = b.split(' ').filter(String::isNotEmpty).toSet()
        if (aTokens.isEmpty() || bTokens.isEmpty()) return 0.0
        val intersection = aTokens.intersect(bTokens).size.toDouble()
        val denominator = aTokens.size + bTokens.size
        return 2.0 * intersection / denominator
    }
}
