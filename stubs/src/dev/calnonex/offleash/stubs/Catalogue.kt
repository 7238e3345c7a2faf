// The stand-in server's catalogue: stubs/catalogue.json read into data classes, with the lookups,
// the query matching and the rankings that the InnerTube, lrclib and Spotify stand-ins compute from.
package dev.calnonex.offleash.stubs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

@Serializable data class Account(val name: String, val email: String, val brand: String, val brandPageId: String)
@Serializable data class Artist(val id: String, val name: String, val subscribers: String = "", val bio: String = "")
@Serializable data class Album(
    val id: String, val title: String, val artist: String, val year: Int,
    val type: String = "Album", val description: String = "",
)
@Serializable data class Song(
    val id: String, val title: String, val artists: List<String>, val album: String, val duration: Int,
    val plays: Long = 0, val tags: List<String> = emptyList(), val lyrics: String? = null, val refusal: String? = null,
)
@Serializable data class Playlist(
    val id: String, val title: String, val author: String, val description: String = "", val tracks: List<String>,
)
@Serializable data class Shelf(val title: String, val items: List<String>)
@Serializable data class Chip(val label: String, val params: String, val tag: String)
@Serializable data class Mood(val title: String, val params: String, val tag: String, val group: String)
@Serializable data class SpotifyTrack(val title: String, val artists: String, val durationMs: Long)
@Serializable data class Numbered(val count: Int, val title: String, val artists: String, val durationMs: Long)
@Serializable data class SpotifyPlaylist(
    val id: String, val name: String, val tracks: List<SpotifyTrack> = emptyList(), val numbered: Numbered? = null,
)

@Serializable
data class Catalogue(
    val account: Account, val artists: List<Artist>, val albums: List<Album>, val songs: List<Song>,
    val playlists: List<Playlist>, val home: List<Shelf>, val chips: List<Chip>, val moods: List<Mood>,
    val spotify: List<SpotifyPlaylist>,
) {
    fun song(id: String?) = songs.firstOrNull { it.id == id }
    fun album(id: String?) = albums.firstOrNull { it.id == id }
    fun artist(id: String?) = artists.firstOrNull { it.id == id }
    fun playlist(id: String?) = playlists.firstOrNull { it.id == id }

    fun artistNames(s: Song) = s.artists.mapNotNull { artist(it)?.name }
    fun albumSongs(a: Album) = songs.filter { it.album == a.id }
    fun artistSongs(a: Artist) = songs.filter { a.id in it.artists }.sortedByDescending { it.plays }
    fun tagged(tag: String) = songs.filter { tag in it.tags }

    /** Playlists holding any of [songs], those holding most of them first. */
    fun playlistsWith(songs: List<Song>) = playlists.map { p -> p to songs.count { it.id in p.tracks } }
        .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }

    /** Albums holding any of [songs], in catalogue order. */
    fun albumsWith(songs: List<Song>) = albums.filter { a -> songs.any { it.album == a.id } }

    /** The Spotify playlist's entries, written out when the catalogue gives a numbered pattern. */
    fun spotifyTracks(p: SpotifyPlaylist): List<SpotifyTrack> = p.numbered?.let { n ->
        (1..n.count).map { SpotifyTrack(n.title.format(it), n.artists, n.durationMs + it * 1000L) }
    } ?: p.tracks

    /** Catalogue ids matching [query], best first: songs, albums, artists or playlists as [kind] says. */
    fun search(query: String, kind: String): List<String> {
        val q = words(query)
        if (q.isEmpty()) return emptyList()
        val scored: List<Pair<String, String>> = when (kind) {
            "songs" -> songs.sortedByDescending { it.plays }
                .map { it.id to "${it.title} ${artistNames(it).joinToString(" ")} ${album(it.album)?.title}" }
            "albums" -> albums.map { it.id to "${it.title} ${artist(it.artist)?.name} ${it.type}" }
            "artists" -> artists.map { it.id to it.name }
            "playlists" -> playlists.map { it.id to "${it.title} ${it.author}" }
            else -> emptyList()
        }
        // A hit holds at least half of the query's words; more words held rank higher.
        return scored.map { (id, text) -> id to q.count { it in words(text) } }
            .filter { it.second * 2 >= q.size }.sortedByDescending { it.second }.map { it.first }
    }

    /** The songs a radio started from [seed] plays after it: shared artists, then album, then tags. */
    fun radio(seed: Song): List<Song> = songs.filter { it.id != seed.id }.sortedWith(
        compareByDescending<Song> { s -> 3 * s.artists.count { it in seed.artists } +
            (if (s.album == seed.album) 2 else 0) + s.tags.count { it in seed.tags } }.thenByDescending { it.plays },
    ).take(RADIO_LENGTH)

    companion object {
        const val RADIO_LENGTH = 14

        fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

        /** Reads stubs/catalogue.json from the test class path, else from [file]. */
        fun load(file: File = File("stubs/catalogue.json")): Catalogue {
            val text = Catalogue::class.java.getResource("/stubs/catalogue.json")?.readText() ?: file.readText()
            return Json { ignoreUnknownKeys = true }.decodeFromString(serializer(), text)
        }

        /** "3:34" for 214 seconds. */
        fun clock(seconds: Int) = "%d:%02d".format(seconds / 60, seconds % 60)
    }
}
