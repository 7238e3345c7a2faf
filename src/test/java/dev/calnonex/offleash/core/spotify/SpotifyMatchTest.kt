/*
 * Covers the Spotify import path: pulling a playlist id out of links and URIs, building the embed
 * url, parsing the embed page's JSON script into a listing, and matching a Spotify entry to a
 * catalogue Track. Matching goes through normalized titles plus artist and duration, and the best
 * candidate is returned only when it is close enough, otherwise null.
 */
package dev.calnonex.offleash.core.spotify

import dev.calnonex.offleash.core.model.Track
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SpotifyMatchTest {
    @Test
    fun playlistIdsComeFromLinksAndUris() {
        val id = "37i9dQZF1DXcBWIGoYBM5M"
        // Query strings, locale path segments and surrounding spaces do not change the extracted
        // id.
        for (link in listOf(
            "https://open.spotify.com/playlist/$id?si=abc123",
            " https://open.spotify.com/intl-de/playlist/$id ",
            "spotify:playlist:$id",
        )) assertEquals(link, id, SpotifyLink.extractPlaylistId(link))
        // Other entity kinds, other hosts, track URIs and empty text all give null.
        for (link in listOf("https://open.spotify.com/album/$id", "https://example.com/playlist/$id", "spotify:track:$id", ""))
            assertNull(link, SpotifyLink.extractPlaylistId(link))
        assertEquals("https://open.spotify.com/embed/playlist/$id", SpotifyLink.embedUrl(id))
    }

    private fun track(id: String, title: String, artist: String, seconds: Int?) =
        Track(id, title, listOf(artist), null, null, null, seconds, null)

    @Test
    fun featuredArtistsAndPunctuationDoNotStopAMatch() {
        // The decoy shares no title, and the hit's duration is 201 seconds against the entry's
        // 200.
        val catalogue = listOf(track("other", "Another Song", "Someone", 200), track("hit", "Title", "Artist", 201))
        // Featured-artist suffixes with or without parentheses, punctuation, case and a remaster
        // suffix all still match "Title".
        for (title in listOf("Title (feat. X)", "Title feat. X", "TITLE!", "Title - 2011 Remaster"))
            assertEquals(title, "hit", TrackMatcher.bestMatch(SpotifyTrackEntry(title, listOf("Artist"), 200), catalogue)?.videoId)
        // normalize trims and lowercases, turns the hyphen into a space, drops the exclamation
        // marks and keeps the accents.
        assertEquals("déjà vu", TrackMatcher.normalize("  Déjà-Vu!! "))
    }

    @Test
    fun weakCandidatesAreRejected() {
        val entry = SpotifyTrackEntry("Title", listOf("Artist"), 200)
        // The same artist and duration with a different title is rejected, and so is the same
        // title with the wrong artist and a 120-second gap.
        assertNull(TrackMatcher.bestMatch(entry, listOf(track("x", "Another Song", "Artist", 200))))
        assertNull(TrackMatcher.bestMatch(entry, listOf(track("y", "Title", "Nobody", 320))))
    }

    @Test
    fun embedPageListsTheTracks() {
        // Artists in the subtitle are split on a comma followed by a non-breaking space, and a
        // duration of 1500 ms comes out as 2 seconds.
        val html = """<script id="__NEXT_DATA__" type="application/json">{"props":{"pageProps":{"state":{"data":
            {"entity":{"name":"Mix","trackList":[{"title":"Song","subtitle":"A,${'\u00a0'}B","duration":1500}]}}}}}}</script>"""
        val found = SpotifyEmbedParser.parse(html) as SpotifyEmbedResult.Found
        assertEquals(SpotifyPlaylistListing("Mix", listOf(SpotifyTrackEntry("Song", listOf("A", "B"), 2)), null, true), found.listing)
        // A block at the ceiling may be cut short, even when an untitled entry is dropped from it.
        val full = (listOf("{}") + List(99) { "{\"title\":\"T$it\"}" }).joinToString(",")
        // The regex replaces the whole trackList array with the generated entries.
        val cut = SpotifyEmbedParser.parse(html.replace(Regex("\\[\\{.*\\}]"), "[$full]")) as SpotifyEmbedResult.Found
        assertEquals(99 to false, cut.listing.tracks.size to cut.listing.complete)
        // A page whose pageProps carry status 404 gives NotPublic.
        assertEquals(SpotifyEmbedResult.NotPublic, SpotifyEmbedParser.parse(
            """<script id="__NEXT_DATA__" type="application/json">{"props":{"pageProps":{"status":404}}}</script>"""))
    }
}
