package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.spotify.SpotifyEmbedResult
import dev.calnonex.offleash.core.spotify.SpotifyPlaylistReader
import dev.calnonex.offleash.core.spotify.SpotifyTrackEntry
import dev.calnonex.offleash.core.spotify.TrackMatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Outcome distinguishes a playlist that was found and imported from one that is not public or
 * could not be read; only Done carries a Report.
 */
class SpotifyImporter(
    private val reader: SpotifyPlaylistReader,
    private val searchSongs: (String) -> List<Track>,
    private val store: LocalPlaylistStore,
) {
    sealed interface Outcome {
        data class Done(val report: Report) : Outcome
        data object NotPublic : Outcome
        data class Unreadable(val detail: String) : Outcome
    }

    data class Report(
        val playlistId: String,
        val playlistName: String,
        val tracksRead: Int,
        val playlistTotal: Int?,
        val listingComplete: Boolean,
        val importedCount: Int,
        val alreadyHadCount: Int,
        val unmatched: List<SpotifyTrackEntry>,
    )

    /**
     * [onProgress] receives (resolvedSoFar, total) after each track has been looked up.
     * It is invoked from [Dispatchers.IO] (same thread as the resolve loop);
     * the callback is responsible for its own thread handoff.
     */
    suspend fun import(
        playlistId: String,
        onProgress: (resolved: Int, total: Int) -> Unit = { _, _ -> },
    ): Outcome = withContext(Dispatchers.IO) {
        when (val read = reader.read(playlistId)) {
            SpotifyEmbedResult.NotPublic -> Outcome.NotPublic
            is SpotifyEmbedResult.Unreadable -> Outcome.Unreadable(read.detail)
            is SpotifyEmbedResult.Found -> {
                val listing = read.listing
                val resolved = mutableListOf<Track>()
                val unmatched = mutableListOf<SpotifyTrackEntry>()
                listing.tracks.forEachIndexed { i, entry ->
                    // the search call below is blocking; cancellation otherwise lands only at
                    // the next suspension point, possibly after many more searches
                    currentCoroutineContext().ensureActive()
                    // Entries with no match are kept in unmatched instead of being dropped, so the
                    // report can list them.
                    val hit = TrackMatcher.bestMatch(entry, searchSongs(searchQuery(entry)))
                    if (hit != null) resolved += hit else unmatched += entry
                    // Counts are 1-based, so the last call is (size, size), and it fires for
                    // unmatched entries too.
                    onProgress(i + 1, listing.tracks.size)
                }
                // Runs only after every entry has been looked up, so a cancellation inside the
                // loop never reaches the store.
                val landing = store.importTracks(listing.name, resolved)
                Outcome.Done(
                    Report(
                        playlistId = landing.playlist.id,
                        playlistName = listing.name,
                        tracksRead = listing.tracks.size,
                        playlistTotal = listing.totalCount,
                        listingComplete = listing.complete,
                        importedCount = landing.addedCount,
                        alreadyHadCount = landing.alreadyHadCount,
                        unmatched = unmatched,
                    )
                )
            }
        }
    }

    private companion object {
        /**
         * Search string: the title followed by the first artist, with blank parts left out.
         */
        fun searchQuery(entry: SpotifyTrackEntry): String {
            // With no artists only the title is used; a blank title with no artist gives an empty
            // query.
            val artist = entry.artists.firstOrNull()
            return listOf(entry.title, artist)
                .filterNot { it.isNullOrBlank() }
                .joinToString(" ")
        }
    }
}
