package dev.calnonex.offleash.core.spotify

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Parses one Spotify GraphQL playlist-contents page into its resolved tracks plus the total count.
 *
 * The parser tells these shapes apart:
 * - `playlistV2` with `__typename: "NotFound"` → [Result.NotFound].
 * - a non-empty `errors` array → [Result.QueryRefused].
 * - a body that is not JSON, or a missing `data.playlistV2`, `content` or `content.items` → [Result.Unreadable].
 * - otherwise `playlistV2.content.items` → [Result.Ok].
 *
 * [Result.Ok] carries both the raw [Page.itemsRead] (the array's actual length,
 * `content.items.size`) and the parsed [Page.tracks]; items that fail [parseContentTrack] are
 * dropped from the tracks, so `tracks.size` can be smaller than the array length.
 *
 * A `Track` item carries `data.__typename`, `data.name`, `data.trackDuration.totalMilliseconds`
 * and a list of `data.artists.items[].profile.name`; items with any other `__typename` are dropped.
 */
object SpotifyPlaylistContentsParser {

    private val json = Json { ignoreUnknownKeys = true }

    /** One normalised page of a playlist's contents. */
    data class Page(
        val itemsRead: Int,
        val totalCount: Int?,
        val tracks: List<SpotifyTrackEntry>,
    )

    /** The outcomes of parsing one page. */
    sealed interface Result {
        /** A parsed page. */
        data class Ok(val page: Page) : Result

        /** Spotify answered with an `errors` array rather than data; carries the first error's message. */
        data class QueryRefused(val detail: String) : Result

        /** `playlistV2` reported `NotFound`. */
        data object NotFound : Result

        /** The response could not be read as the expected envelope. */
        data class Unreadable(val detail: String) : Result
    }

    fun parse(body: String): Result {
        val root = try {
            // Both a non-JSON body and a JSON root that is not an object throw here, and both
            // become Unreadable.
            json.parseToJsonElement(body).jsonObject
        } catch (t: Throwable) {
            return Result.Unreadable("GraphQL page did not parse: ${t.message}")
        }

        // A refused query arrives as an `errors` array instead of data, so it is checked before `data`.
        if (root["errors"] is JsonArray && root["errors"]!!.jsonArray.isNotEmpty()) {
            // The first error may not be an object or may lack a message. Either way the generic
            // detail is used.
            val first = root["errors"]!!.jsonArray.firstOrNull() as? JsonObject
            val detail = first?.get("message")?.jsonPrimitive?.contentOrNull ?: "unknown GraphQL error"
            return Result.QueryRefused(detail)
        }

        val playlistV2 = (root["data"] as? JsonObject)?.get("playlistV2") as? JsonObject
            ?: return Result.Unreadable("GraphQL page carried no playlistV2")

        // NotFound is checked before content, so a missing playlist is never reported as
        // Unreadable.
        if (playlistV2["__typename"]?.jsonPrimitive?.contentOrNull == "NotFound") return Result.NotFound
        return parsePlaylist(playlistV2)
    }

    private fun parsePlaylist(playlistV2: JsonObject): Result {
        val content = playlistV2["content"] as? JsonObject
            ?: return Result.Unreadable("GraphQL playlist carried no content")
        val items = content["items"] as? JsonArray
            ?: return Result.Unreadable("GraphQL content carried no items")
        // This is null when totalCount is absent or not an integer. The page keeps that null.
        val totalCount = content["totalCount"]?.jsonPrimitive?.intOrNull

        val tracks = items.mapNotNull(::parseContentTrack)
        // itemsRead counts every array entry, including the ones dropped from tracks, so it can
        // exceed tracks.size.
        return Result.Ok(Page(itemsRead = items.size, totalCount = totalCount, tracks = tracks))
    }

    /** `null` for anything that is not a `Track` item with a non-blank name. */
    private fun parseContentTrack(element: JsonElement): SpotifyTrackEntry? {
        val data = (element as? JsonObject)?.get("itemV2")?.jsonObjectOrNull()?.get("data")?.jsonObjectOrNull()
            ?: return null
        if (data["__typename"]?.jsonPrimitive?.contentOrNull != "Track") return null

        val title = data["name"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } ?: return null
        // A missing or non-array artists list gives an empty list. Blank or missing profile names
        // are skipped, not kept as empty strings.
        val artists = (data["artists"] as? JsonObject)?.get("items")?.jsonArrayOrNull()
            ?.mapNotNull { artist -> artist.jsonObjectOrNull()?.get("profile")?.jsonObjectOrNull()?.get("name")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() } }
            .orEmpty()
        val durationMs = (data["trackDuration"] as? JsonObject)?.get("totalMilliseconds")?.jsonPrimitive?.longOrNull ?: 0L

        // Duration rounds to the nearest second, half up: 2499 ms gives 2 and 2500 ms gives 3. A
        // missing duration gives 0.
        return SpotifyTrackEntry(
            title = title,
            artists = artists,
            durationSeconds = ((durationMs + 500) / 1000).toInt(),
        )
    }

    /** Reads a non-blank `accessToken` from a token body, or `null` when the body is not a JSON object or has none. */
    fun parseAccessToken(body: String): String? {
        // A non-JSON body or a non-object root gives null rather than throwing.
        val root = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        return root["accessToken"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }

    private fun JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject

    private fun JsonElement.jsonArrayOrNull(): JsonArray? = this as? JsonArray
}
