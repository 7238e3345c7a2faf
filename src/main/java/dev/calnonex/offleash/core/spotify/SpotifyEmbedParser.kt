package dev.calnonex.offleash.core.spotify

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads a public playlist out of its embed page. The page carries the playlist name and track list
 * as JSON inside its __NEXT_DATA__ script block. That block holds at most [EMBED_TRACK_CEILING]
 * tracks, so a listing that reaches the ceiling is not taken as whole.
 */
internal object SpotifyEmbedParser {
    /** Most tracks the embed data block is taken to hold. */
    const val EMBED_TRACK_CEILING: Int = 100

    private val json = Json { ignoreUnknownKeys = true }

    private val NEXT_DATA_PATTERN =
        Regex(
            """<script id="__NEXT_DATA__" type="application/json">(.*?)</script>""",
            RegexOption.DOT_MATCHES_ALL,
        )

    fun parse(html: String): SpotifyEmbedResult {
        // The lazy match stops at the first closing script tag, and DOT_MATCHES_ALL lets the JSON
        // span lines.
        val raw = NEXT_DATA_PATTERN.find(html)?.groupValues?.get(1)
            ?: return SpotifyEmbedResult.Unreadable("no embedded playlist data in the page")
        val root = try {
            // A root that is not an object throws here and is caught below, as is malformed JSON.
            json.parseToJsonElement(raw).jsonObject
        } catch (e: Exception) {
            return SpotifyEmbedResult.Unreadable("embedded playlist data did not parse")
        }

        val pageProps = (root["props"] as? JsonObject)?.get("pageProps") as? JsonObject
            ?: return SpotifyEmbedResult.Unreadable("page carried no page properties")

        val state = pageProps["state"] as? JsonObject
        // A missing state with status 404 is read as a playlist that is not public. Any other
        // missing state is unreadable.
        if (state == null) {
            val status = pageProps["status"]?.jsonPrimitive?.intOrNull
            return if (status == 404) SpotifyEmbedResult.NotPublic
            else SpotifyEmbedResult.Unreadable("page carried no playlist state")
        }

        val entity = (state["data"] as? JsonObject)?.get("entity") as? JsonObject
            ?: return SpotifyEmbedResult.Unreadable("page carried no playlist entity")
        val name = entity["name"]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
            ?: return SpotifyEmbedResult.Unreadable("playlist carried no name")
        val trackList = entity["trackList"] as? JsonArray
            ?: return SpotifyEmbedResult.Unreadable("playlist carried no track list")

        // Entries that are not objects or have no non-blank title are dropped, so tracks can be
        // shorter than trackList.
        val tracks = trackList.mapNotNull { parseTrack(it as? JsonObject) }
        return SpotifyEmbedResult.Found(
            SpotifyPlaylistListing(
                name = name,
                tracks = tracks,
                totalCount = null,
                // At the ceiling the data block may have been cut short, so only a block below it
                // counts as complete, however many of its entries were dropped.
                complete = trackList.size < EMBED_TRACK_CEILING,
            ),
        )
    }

    private fun parseTrack(obj: JsonObject?): SpotifyTrackEntry? {
        obj ?: return null
        val title = obj["title"]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
            ?: return null
        // A missing subtitle gives an empty artist list rather than dropping the track.
        val artists = obj["subtitle"]?.jsonPrimitive?.contentOrNull
            ?.replace('\u00a0', ' ') // non-breaking spaces read as ordinary ones
            ?.split(',')
            ?.map(String::trim)
            ?.filter(String::isNotEmpty)
            .orEmpty()
        val durationMs = obj["duration"]?.jsonPrimitive?.intOrNull ?: 0
        // Rounds to the nearest second, not down: 1499 ms gives 1 s and 1500 ms gives 2 s. A
        // missing or non-integer duration gives 0.
        return SpotifyTrackEntry(title = title, artists = artists, durationSeconds = (durationMs + 500) / 1000)
    }
}
