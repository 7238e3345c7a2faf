// Stand-in for Spotify's public playlist reading: the embed page (__NEXT_DATA__ with the first
// 100 entries), the anonymous token and the paged fetchPlaylistContents query, from the catalogue.
package dev.calnonex.offleash.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Spotify(private val server: StubServer) {
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    private fun playlist(id: String) = server.catalogue.spotify.firstOrNull { it.id == id }

    /** GET /embed/playlist/<id>: the page with its data block, or 404 with a not-found block. */
    fun embed(id: String): Reply {
        val p = playlist(id)
        // Track URIs here are the playlist id plus an index, not Spotify's 22-character base62
        // track ids.
        val pageProps = if (p == null) j("status" to 404) else at("state.data.entity", j(
            "type" to "playlist", "id" to p.id, "uri" to "spotify:playlist:${p.id}", "name" to p.name,
            "trackList" to server.catalogue.spotifyTracks(p).take(EMBED_LIMIT).mapIndexed { i, t ->
                j("uri" to "spotify:track:${p.id}$i", "title" to t.title, "subtitle" to t.artists.replace(", ", ",\u00a0"),
                    "duration" to t.durationMs, "isPlayable" to true)
            },
        ))
        val data = j("props" to j("pageProps" to pageProps), "page" to "/embed/playlist/[id]").toString().replace("</", "<\\/")
        val html = "<!DOCTYPE html><html><head><title>${p?.name ?: "Not found"}</title></head><body>" +
            "<script id=\"__NEXT_DATA__\" type=\"application/json\">$data</script></body></html>"
        return Reply.text(if (p == null) 404 else 200, html, "text/html; charset=utf-8")
    }

    /** GET /embed/api/token: a fresh anonymous token. */
    fun token(): Reply {
        // This token stays valid for the life of the stub whatever the stated expiry, unlike
        // Spotify's, which expire.
        val token = "BQ-stub-${UUID.randomUUID()}".also { tokens += it }
        return Reply.json(j("clientId" to "stub", "accessToken" to token, "isAnonymous" to true,
            "accessTokenExpirationTimestampMs" to System.currentTimeMillis() + 3_600_000))
    }

    /** GET /pathfinder/v1/query?operationName=fetchPlaylistContents&variables={uri,offset,limit}. */
    fun query(call: Call): Reply {
        if (call.bearer() !in tokens) return Reply.json(401, at("error", j("status" to 401, "message" to "Invalid access token")))
        // Only operationName and variables are read, so the persisted-query hash Spotify expects
        // in extensions is ignored.
        if (call.query["operationName"] != "fetchPlaylistContents") {
            return Reply.json(j("errors" to listOf(j("message" to "Unknown operation ${call.query["operationName"]}"))))
        }
        val vars = runCatching { Json.parseToJsonElement(call.query["variables"].orEmpty()) as JsonObject }.getOrNull()
            ?: return Reply.json(j("errors" to listOf(j("message" to "Variables are not valid JSON"))))
        val p = playlist(vars.s("uri").orEmpty().removePrefix("spotify:playlist:"))
            ?: return Reply.json(at("data.playlistV2", j("__typename" to "NotFound", "message" to "Playlist not found")))
        val offset = vars["offset"]?.jsonPrimitive?.intOrNull ?: 0
        val limit = vars["limit"]?.jsonPrimitive?.intOrNull ?: 25
        val all = server.catalogue.spotifyTracks(p)
        val items = all.drop(offset).take(limit).map { t ->
            at("itemV2", j("__typename" to "TrackResponseWrapper", "data" to j(
                "__typename" to "Track", "name" to t.title,
                "artists" to j("items" to t.artists.split(", ").map { at("profile.name", it) }),
                "trackDuration" to j("totalMilliseconds" to t.durationMs),
            )))
        }
        return Reply.json(at("data.playlistV2", j("__typename" to "Playlist", "name" to p.name, "content" to j(
            "__typename" to "PlaylistItemsPage", "totalCount" to all.size, "items" to items,
            "pagingInfo" to j("offset" to offset, "limit" to limit),
        ))))
    }

    companion object {
        const val EMBED_LIMIT = 100
    }
}
