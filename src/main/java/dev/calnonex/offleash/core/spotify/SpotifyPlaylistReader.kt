package dev.calnonex.offleash.core.spotify

import dev.calnonex.offleash.core.api.HttpTransport
import dev.calnonex.offleash.core.error.NetworkFailure
import java.net.URLEncoder

/**
 * Reads a public playlist over HTTP, with no Spotify account and no API key.
 *
 * The playlist's embed page gives the name and the first page of tracks. Playlists that fill that page
 * are completed from the anonymous contents endpoint, using a token from [TOKEN_URL].
 */
class SpotifyPlaylistReader(private val transport: HttpTransport) {

    fun read(playlistId: String): SpotifyEmbedResult {
        val response = try {
            transport.get(
                SpotifyLink.embedUrl(playlistId),
                mapOf("User-Agent" to EMBED_USER_AGENT),
            )
        } catch (e: Exception) {
            throw NetworkFailure(e.message)
        }
        val first = when {
            response.status == 404 -> SpotifyEmbedResult.NotPublic
            response.status != 200 -> SpotifyEmbedResult.Unreadable("Spotify answered HTTP ${response.status}")
            else -> SpotifyEmbedParser.parse(response.body)
        }
        if (first !is SpotifyEmbedResult.Found) return first
        val listing = first.listing
        // The embed page holds at most one page of tracks; a full page may mean the playlist is longer,
        // so try to read the whole listing. If that fails, the embed page's listing is kept. A full
        // page counts even when entries without a title were dropped from it.
        if (listing.complete) return first
        val full = completeViaContentsChannel(playlistId, listing) ?: return first
        return SpotifyEmbedResult.Found(full)
    }

    /**
     * Reads the ordered listing via the anonymous contents endpoint, paging by [CONTENTS_PAGE_SIZE]
     * until a page fails or comes back empty, the declared total is reached, or a short page signals
     * the end. Keeps the name of [embedListing].
     *
     * Returns null when no token is available or no item could be read. The listing is marked
     * complete only when the declared total was reached.
     */
    private fun completeViaContentsChannel(
        playlistId: String,
        embedListing: SpotifyPlaylistListing,
    ): SpotifyPlaylistListing? {
        val token = fetchAnonymousToken(playlistId) ?: return null
        val tracks = ArrayList<SpotifyTrackEntry>()
        var itemsRead = 0
        var totalCount: Int? = null
        var offset = 0
        while (true) {
            val page = fetchContentsPage(playlistId, token, offset)
            if (page == null || page.itemsRead == 0) break
            tracks += page.tracks
            itemsRead += page.itemsRead
            if (page.totalCount != null) totalCount = page.totalCount
            val total = totalCount
            // A page shorter than the page size means the listing is exhausted.
            if (total != null && itemsRead >= total || page.itemsRead < CONTENTS_PAGE_SIZE) break
            offset += page.itemsRead
        }
        if (itemsRead == 0) return null
        val total = totalCount
        return SpotifyPlaylistListing(
            embedListing.name,
            tracks,
            total,
            total != null && itemsRead >= total,
        )
    }

    /** One contents-endpoint page, or null on any failure (transport error, HTTP error, bad response). */
    private fun fetchContentsPage(
        playlistId: String,
        token: String,
        offset: Int,
    ): SpotifyPlaylistContentsParser.Page? {
        val variables =
            """{"uri":"spotify:playlist:$playlistId","offset":$offset,"limit":$CONTENTS_PAGE_SIZE}"""
        val extensions = ""
        val url = "https://api-partner.spotify.com/pathfinder/v1/query" +
            "?operationName=fetchPlaylistContents" +
            "&variables=" + URLEncoder.encode(variables, "UTF-8") +
            "&extensions=" + URLEncoder.encode(extensions, "UTF-8")
        val response = runCatching {
            transport.get(
                url,
                mapOf(
                    "Authorization" to "Bearer $token",
                    "User-Agent" to EMBED_USER_AGENT,
                    "Accept" to "application/json",
                    "Referer" to "https://open.spotify.com/",
                    "Origin" to "https://open.spotify.com",
                ),
            )
        }.getOrNull() ?: return null
        if (response.status != 200) return null
        return (SpotifyPlaylistContentsParser.parse(response.body) as? SpotifyPlaylistContentsParser.Result.Ok)
            ?.page
    }

    /** Anonymous contents-endpoint token, or null on any failure so the caller keeps the embed page. */
    private fun fetchAnonymousToken(playlistId: String): String? {
        val response = runCatching {
            transport.get(
                TOKEN_URL,
                mapOf(
                    "User-Agent" to EMBED_USER_AGENT,
                    "Referer" to SpotifyLink.embedUrl(playlistId),
                ),
            )
        }.getOrNull() ?: return null
        if (response.status != 200) return null
        return SpotifyPlaylistContentsParser.parseAccessToken(response.body)
    }

    companion object {
        /** Mobile browser user agent sent with every request. */
        const val EMBED_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36"

        /** Anonymous token endpoint for the contents endpoint. */
        const val TOKEN_URL = "https://open.spotify.com/embed/api/token"

        /** Page size of the contents endpoint, also used to tell whether a paged read is needed. */
        const val CONTENTS_PAGE_SIZE = 100

        const val CONTENTS_QUERY_HASH = ""
    }
}
