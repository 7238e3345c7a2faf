/*
 * Checks YoutubeiClient's anonymous calls end to end against StubServer. It covers home with
 * chips, charts, moods, album and artist pages, playlist and search paging, radio, stream
 * selection and both lyric sources. Each expected list is the server catalogue's content in the
 * order the client returns it, so changing the catalogue means changing these lists. Sections are
 * compared through ids() to keep the assertions short.
 */
package dev.calnonex.offleash.core.api

import dev.calnonex.offleash.core.Served
import dev.calnonex.offleash.core.error.ContextRejected
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.HomeChip
import dev.calnonex.offleash.core.model.LyricsLine
import dev.calnonex.offleash.core.model.LyricsResult
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.core.playback.QualityPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** YoutubeiClient against the stand-in server; expected values follow from stubs/catalogue.json. */
class ServedYoutubeiClientTest : Served() {
    private val client = YoutubeiClient(transport)

    /**
     * Maps each feed item to the id that names it: videoId for tracks, and browseId for albums,
     * playlists and artists. The when covers all four FeedItem kinds, so a new kind must be added
     * here.
     */
    private fun Section.ids() = items.map {
        when (it) {
            is FeedItem.OfTrack -> it.track.videoId
            is FeedItem.OfAlbum -> it.album.browseId
            is FeedItem.OfPlaylist -> it.playlist.browseId
            is FeedItem.OfArtist -> it.artist.browseId
        }
    }

    @Test
    fun browseKinds() {
        val home = client.homeFeed()
        assertEquals(listOf("Quick picks", "New releases", "Mixed for you", "Artists to follow"), home.sections.map { it.title })
        assertEquals(listOf("MPREb_lantern", "MPREb_calor", "MPREb_glass_rivers"), home.sections[1].ids())
        assertEquals(listOf("Relax", "Energize", "Workout", "Focus"), home.chips.map { it.label })
        // Passing the third chip, Workout, reloads home with that chip's browse id and params, and
        // the first section becomes Workout songs.
        val workout = client.homeFeed(chip = home.chips[2]).sections
        assertEquals(listOf("copper00001", "mirasol0003", "neonhb00001"), workout[0].ids())
        assertEquals("Workout songs", workout[0].title)
        // A chip whose params the server refuses surfaces as ContextRejected, not as an empty
        // feed.
        val rejected = runCatching { client.homeFeed(chip = HomeChip("x", "FEmusic_home", "bogus")) }.exceptionOrNull() as ContextRejected
        // The exception carries the HTTP status plus the server's own status and reason strings.
        assertEquals(listOf(400, "INVALID_ARGUMENT", "invalid_argument"), with(rejected) { listOf(httpStatus, serverStatus, serverReason) })

        val charts = client.charts()
        assertEquals(listOf("Top songs", "Top artists", "Top albums"), charts.map { it.title })
        // Only the first three chart songs are pinned.
        assertEquals(listOf("aurora00002", "mirasol0001", "mirasol0004"), charts[0].ids().take(3))

        val moods = client.moods()
        // The server offers nine mood categories. Focus is picked by title, so single() needs
        // titles to be unique.
        assertEquals(9, moods.size)
        val focus = client.moodPlaylists(moods.single { it.title == "Focus" })
        assertEquals(listOf("Featured playlists", "Albums", "Songs"), focus.map { it.title })
        assertEquals("VLPLoffleash_deep_focus", focus[0].ids().first())

        val album = client.album("MPREb_northern_lights")
        assertEquals(listOf("Northern Lights", "Aurora Vale", "2019"), with(album.album) { listOf(title, artist, year) })
        assertEquals("The debut album, written over one long winter.", album.description)
        assertEquals(listOf("aurora00001", "aurora00002", "aurora00003", "aurora00004"), album.tracks.map { it.videoId })
        // Album tracks carry the artist list, the album title and the duration in seconds: 214 is
        // 3:34.
        assertEquals(listOf(listOf("Aurora Vale"), "Northern Lights", 214), with(album.tracks[1]) { listOf(artists, this.album, durationSeconds) })

        val artist = client.artist("UCoffleash_mira_sol")
        assertEquals("Mira Sol", artist.name)
        assertEquals(listOf("Songs", "Albums", "Singles", "Featured on", "Fans might also like"), artist.sections.map { it.title })
        assertEquals(listOf("mirasol0001", "mirasol0004", "mirasol0003", "copper00003", "mirasol0002"), artist.sections[0].ids())
    }

    @Test
    fun playlistPagesThroughItsContinuations() {
        val page = client.playlist("VLPLoffleash_every_song")
        assertEquals("Every Song, Ever" to "Robin Tester", page.title to page.author)
        // Each page's continuation token fetches the next page. The !! fails the test if a page
        // ends the chain early.
        val second = client.playlistContinuation(page.continuation!!)
        val third = client.playlistContinuation(second.continuation!!)
        // The playlist has 25 tracks split 10, 10 and 5, and the third page carries no
        // continuation.
        assertEquals(listOf(10, 10, 5), listOf(page.tracks.size, second.tracks.size, third.tracks.size))
        assertEquals("copper00003", second.tracks[0].videoId)
        assertNull(third.continuation)
    }

    @Test
    fun searchHonoursTheFilterAndContinues() {
        // The SONGS filter gives one section of songs only, while the chip row still lists all
        // five filters.
        val songs = client.search("aurora", SearchFilters.SONGS)
        assertEquals(listOf("All", "Songs", "Albums", "Artists", "Playlists"), songs.filters.map { it.label })
        assertEquals(listOf("aurora00002", "aurora00005", "aurora00003", "aurora00006", "aurora00004"),
            songs.sections.single().ids())
        // The continuation returns the remaining three songs, and then the chain ends.
        val more = client.searchContinuation(songs.continuation!!)
        assertEquals(listOf("aurora00007", "aurora00008", "aurora00001"), more.sections.flatMap { it.ids() })
        assertNull(more.continuation)
        // With the ALBUMS filter the same query yields only album ids.
        assertEquals(listOf("MPREb_northern_lights", "MPREb_glass_rivers"),
            client.search("aurora", SearchFilters.ALBUMS).sections.single().ids())
    }

    @Test
    fun radioDropsTheSeed() {
        // related returns 14 radio tracks, and the seed video never appears among them.
        val radio = client.related("aurora00002")
        assertEquals(14, radio.size)
        assertEquals(listOf("aurora00003", "aurora00004", "aurora00001"), radio.take(3).map { it.videoId })
        // 241 seconds is 4:01.
        assertEquals(listOf("Aurora Vale") to 241, radio[1].artists to radio[1].durationSeconds)
        assertTrue(radio.none { it.videoId == "aurora00002" })
    }

    @Test
    fun playerPicksTheBitrateUnderEachQualityCap() {
        // Makes one streamInfo call per QualityPreference entry, in enum order. The chosen
        // bitrates rise 48, 128 and 256 kbps, one per cap.
        val picks = QualityPreference.entries.map { client.streamInfo("aurora00002", quality = it) }
        assertEquals(listOf(48_000, 128_000, 256_000), picks.map { it.bitrate })
        // For this video the lowest pick is the format with itag 139.
        assertTrue(picks[0].url.startsWith("https://rr1---sn-offleash.googlevideo.com/videoplayback?id=aurora00002&itag=139"))
        // approxDurationMs is 214 000, matching the 214-second album track.
        assertEquals(214_000L, picks[0].approxDurationMs)
    }

    @Test
    fun lyricsAndSyncedLyrics() {
        // lyrics returns Found with a source name and untimed lines. A track without lyrics gives
        // Unavailable rather than an empty list.
        val found = client.lyrics("aurora00002") as LyricsResult.Found
        assertEquals("YouTube Music", found.source)
        assertEquals(LyricsLine("Green fire over the water"), found.lines[0])
        assertEquals(5, found.lines.size)
        assertTrue(client.lyrics("aurora00004") is LyricsResult.Unavailable)

        // syncedLyrics is looked up by title, artist and duration in seconds, not by video id. Its
        // lines carry start times in ms (8 000, 14 500), and a song with no synced text gives
        // null.
        val synced = client.syncedLyrics("Northern Lights", "Aurora Vale", 214)!!
        assertEquals(listOf(LyricsLine("Green fire over the water", 8_000), LyricsLine("I hold my breath and count to ten", 14_500)),
            synced.take(2))
        assertNull(client.syncedLyrics("Slow Tide", "Aurora Vale", 241))
    }
}
