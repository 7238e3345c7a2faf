/*
 * Reads Spotify playlists through the transport inherited from Served and checks a found listing's
 * name, its track count and entries, a 120-track list whose total count matches and which is
 * marked complete, and the NotPublic result for an id with no public playlist.
 */
package dev.calnonex.offleash.core.spotify

import dev.calnonex.offleash.core.Served
import org.junit.Assert.assertEquals
import org.junit.Test

class ServedSpotifyPlaylistReaderTest : Served() {
    private val reader = SpotifyPlaylistReader(transport)

    @Test
    fun readsPublicPlaylistsPastTheEmbedPageAndTellsNotPublic() {
        val mix = (reader.read("4offleashFridayMix0001") as SpotifyEmbedResult.Found).listing
        assertEquals("Friday Mix" to 8, mix.name to mix.tracks.size)
        // The second entry shows the featured artist listed as a second artist alongside the main
        // one, and the duration in seconds.
        assertEquals(SpotifyTrackEntry("Paper Boats (feat. Lena Brook)", listOf("Aurora Vale", "Lena Brook"), 198), mix.tracks[1])

        val long = (reader.read("7offleashStrangers0002") as SpotifyEmbedResult.Found).listing
        // All 120 tracks are read, matching the total count, so the listing is marked complete.
        assertEquals(listOf(120, 120, true), listOf(long.tracks.size, long.totalCount, long.complete))
        assertEquals(SpotifyTrackEntry("Static Hymn No. 120", listOf("The Unknown Ensemble"), 300), long.tracks.last())

        assertEquals(SpotifyEmbedResult.NotPublic, reader.read("0offleashNoSuchList00"))
    }
}
