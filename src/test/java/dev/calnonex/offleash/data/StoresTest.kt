/*
 * Exercises three file-backed stores. LocalPlaylistStore creates, renames, deletes, adds to and
 * imports into playlists; LikeController toggles likes across AppPreferences and LikedTrackStore;
 * RecentsStore keeps a capped list of recent plays. Each case checks the in-memory flow first and
 * then, where it reloads, builds a new instance over the same file and waits under a timeout for
 * its flow to show the loaded data.
 */
package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StoresTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun track(id: String) = Track(id, "Title $id", listOf("Artist"), null, null, null, 200, null)

    @Test fun localPlaylistsEditImportAndReload() = runBlocking<Unit> {
        val file = File(tmp.root, "playlists.json")
        val store = LocalPlaylistStore(file)
        val kept = store.createPlaylist("  Road ")
        val gone = store.createPlaylist("Gone")
        // Renaming to " Trip" stores "Trip", which the later import then finds by name.
        store.renamePlaylist(kept.id, " Trip")
        store.deletePlaylist(gone.id)
        store.addTrack(kept.id, track("a"))
        // Importing under an existing name lands in that playlist: a is already there, the first b
        // is added and the second b counts as already had, giving 1 added and 2 already had.
        val landing = store.importTracks("Trip", listOf(track("a"), track("b"), track("b")))
        // A name with no matching playlist creates a new one.
        val fresh = store.importTracks("Spotify mix", listOf(track("c")))

        assertEquals(kept.id, landing.playlist.id)
        assertEquals(1 to 2, landing.addedCount to landing.alreadyHadCount)
        assertNotEquals(kept.id, fresh.playlist.id)
        val playlists = store.playlists.value
        assertEquals(listOf("Trip" to listOf("a", "b"), "Spotify mix" to listOf("c")), playlists.map { p -> p.name to p.tracks.map { it.videoId } })
        // A new store loads the file asynchronously, so the test waits for a non-empty emission
        // instead of reading value at once.
        val reloaded = withTimeout(5_000) { LocalPlaylistStore(file).playlists.first { it.isNotEmpty() } }
        assertEquals(playlists, reloaded)
    }

    @Test fun likeToggleKeepsSeededSetAndLikedTracks() = runBlocking<Unit> {
        val prefs = AppPreferences(InMemoryKeyValueStore())
        // s is liked both locally and as seeded.
        prefs.setLikedState(setOf("s"), setOf("s"))
        val file = File(tmp.root, "liked_tracks.json")
        val likedTracks = LikedTrackStore(file)
        // The liked-tracks file is written on the IO dispatcher, so both the flow and the file are
        // awaited.
        val controller = LikeController(prefs, likedTracks, CoroutineScope(Dispatchers.IO))

        controller.toggle(track("a"))
        assertTrue(controller.isLiked("a"))
        // Liking a adds it to the local set only; the seeded set stays as it was.
        assertEquals(setOf("s", "a") to setOf("s"), prefs.localLikedVideoIds() to prefs.seededLikedVideoIds())
        withTimeout(5_000) { likedTracks.tracks.first { it == listOf(track("a")) } }
        withTimeout(5_000) { while (!file.exists()) delay(10) } // memory is published before the write
        assertEquals(listOf(track("a")), withTimeout(5_000) { LikedTrackStore(file).tracks.first { it.isNotEmpty() } })
        // A LikeController built from the preferences alone sees the like, since the liked ids
        // live there.
        assertTrue(LikeController(prefs).isLiked("a"))

        // Toggling a again unlikes it, and toggling the seeded s removes it from both sets.
        controller.toggle(track("a"))
        controller.toggle(track("s"))
        assertFalse(controller.isLiked("a"))
        assertEquals(emptySet<String>() to emptySet<String>(), prefs.localLikedVideoIds() to prefs.seededLikedVideoIds())
        withTimeout(5_000) { likedTracks.tracks.first { it.isEmpty() } }
    }

    @Test fun recentsAreCappedNewestFirst() = runBlocking<Unit> {
        val store = RecentsStore(File(tmp.root, "recents.json"))
        (1..52).forEach { store.recordPlayed(track("v$it")) }
        store.recordPlayed(track("v10"))
        val ids = store.recentsFlow.value.map { it.videoId }
        assertEquals(RecentsStore.MAX_RECENTS, ids.size)
        assertEquals(listOf("v10", "v52", "v51"), ids.take(3))
        assertEquals("v3", ids.last())
    }
}
