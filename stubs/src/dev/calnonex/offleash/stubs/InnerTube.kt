// Stand-in for the InnerTube API (POST /youtubei/v1/<endpoint>): browse, search, next, player,
// visitor_id, like and account_menu, each answer built from the catalogue in the renderer shapes
// that the app's parsers read.
package dev.calnonex.offleash.stubs

import dev.calnonex.offleash.stubs.Catalogue.Companion.clock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class InnerTube(private val server: StubServer, private val signIn: SignIn) {
    private val cat get() = server.catalogue
    /**
     * Likes are one in-memory list shared by every signed-in caller for the server's lifetime,
     * whereas YouTube keeps likes per account.
     */
    private val liked = CopyOnWriteArrayList<String>()
    private val visitors = AtomicInteger()

    fun handle(endpoint: String, call: Call): Reply {
        val body = call.json ?: return error(400, "Invalid JSON payload received.", "INVALID_ARGUMENT")
        if (body.o("context") == null) return error(400, "Request contains an invalid argument.", "INVALID_ARGUMENT")
        val auth = signIn.authOf(call)
        if (auth == "invalid") return error(401, "Request had invalid authentication credentials.", "UNAUTHENTICATED")
        return when (endpoint) {
            "browse" -> browse(body, auth)
            "search" -> search(body)
            "next" -> next(body)
            "player" -> player(body, auth)
            "visitor_id" -> Reply.json(at("responseContext.visitorData", Base64.getUrlEncoder().withoutPadding()
                .encodeToString("visitor-${visitors.incrementAndGet()}-${body.o("context").o("client").s("clientName")}".toByteArray())))
            "like/like", "like/removelike" -> like(endpoint == "like/like", body, auth)
            "account/account_menu" -> if (auth == null) unauthenticated() else Reply.json(signIn.accountMenu())
            else -> error(404, "Method not found.", "NOT_FOUND")
        }
    }

    private fun error(code: Int, message: String, status: String) = Reply.json(code, at("error", j(
        "code" to code, "message" to message, "status" to status,
        "errors" to listOf(j("message" to message, "reason" to status.lowercase())),
    )))

    private fun unauthenticated() = error(401, "The request does not have valid authentication credentials.", "UNAUTHENTICATED")
    private fun notFound() = error(404, "Requested entity was not found.", "NOT_FOUND")

    // ---- browse ----

    private fun browse(body: JsonObject, auth: String?): Reply {
        body.s("continuation")?.let { token ->
            val (kind, offset, id) = decode(token) ?: return error(400, "Invalid continuation.", "INVALID_ARGUMENT")
            val p = playlist(id, auth)?.takeIf { kind == "pl" } ?: return error(400, "Invalid continuation.", "INVALID_ARGUMENT")
            return Reply.json(at("continuationContents.musicPlaylistShelfContinuation", playlistShelf(p, offset)))
        }
        val id = body.s("browseId") ?: return error(400, "Request contains an invalid argument.", "INVALID_ARGUMENT")
        val params = body.s("params")
        val mood = cat.moods.firstOrNull { it.params == params }
        return when {
            id == "FEmusic_home" -> home(params)
            id == "FEmusic_charts" -> Reply.json(charts())
            id == "FEmusic_moods_and_genres" -> Reply.json(page(cat.moods.groupBy { it.group }.map { (group, moods) ->
                at("gridRenderer", j("header" to at("gridHeaderRenderer.title", text(group)), "items" to moods.map {
                    at("musicNavigationButtonRenderer", j("buttonText" to text(it.title),
                        "clickCommand" to browseTo("FEmusic_moods_and_genres_category", it.params)))
                }))
            }))
            id == "FEmusic_liked_playlists" -> if (auth == null) unauthenticated() else Reply.json(page(listOf(
                shelf("Playlists", listOf("VLLM") + cat.playlists.filter { it.author == cat.account.name }.map { it.id }, auth = auth))))
            mood != null -> cat.tagged(mood.tag).let { songs ->
                Reply.json(page(listOf(carousel("Featured playlists", cat.playlistsWith(songs).map { it.id }),
                    carousel("Albums", cat.albumsWith(songs).map { it.id }), shelf("Songs", songs.map { it.id })),
                    header = at("musicHeaderRenderer.title", text(mood.title))))
            }
            id.startsWith("MPLYt_") -> lyrics(cat.song(id.removePrefix("MPLYt_")) ?: return notFound())
            cat.album(id) != null -> album(cat.album(id)!!)
            cat.artist(id) != null -> Reply.json(artist(cat.artist(id)!!))
            else -> playlist(id, auth)?.let { playlistPage(it) } ?: if (id == "VLLM") unauthenticated() else notFound()
        }
    }

    private fun home(params: String?): Reply {
        val chip = cat.chips.firstOrNull { it.params == params }
        if (params != null && chip == null) return error(400, "Request contains an invalid argument.", "INVALID_ARGUMENT")
        val sections = if (chip == null) cat.home.map { carousel(it.title, it.items) } else cat.tagged(chip.tag).let { songs ->
            listOf(carousel("${chip.label} songs", songs.map { it.id }),
                carousel("${chip.label} albums", cat.albumsWith(songs).map { it.id }),
                carousel("${chip.label} playlists", cat.playlistsWith(songs).map { it.id }))
        }
        val chips = at("chipCloudRenderer.chips", cat.chips.map {
            at("chipCloudChipRenderer", j("text" to text(it.label), "navigationEndpoint" to browseTo("FEmusic_home", it.params),
                "isSelected" to (it == chip)))
        })
        return Reply.json(page(sections, sectionHeader = chips))
    }

    private fun charts(): JsonObject {
        fun plays(a: Artist) = cat.artistSongs(a).sumOf { it.plays }
        return page(listOf(
            shelf("Top songs", cat.songs.sortedByDescending { it.plays }.take(10).map { it.id }),
            carousel("Top artists", cat.artists.sortedByDescending(::plays).map { it.id }),
            carousel("Top albums", cat.albums.sortedByDescending { a -> cat.albumSongs(a).sumOf { it.plays } }.map { it.id }),
        ))
    }

    private fun album(a: Album): Reply {
        val songs = cat.albumSongs(a)
        val artist = cat.artist(a.artist)!!
        val header = at("musicResponsiveHeaderRenderer", j("title" to text(a.title), "thumbnail" to thumb(a.id),
            "straplineTextOne" to j("runs" to listOf(link(artist.name, artist.id))),
            "subtitle" to line(listOf(plain(a.type)), listOf(plain(a.year.toString()))),
            "secondSubtitle" to text("${songs.size} songs • ${songs.sumOf { it.duration } / 60} minutes"),
            "description" to a.description.takeIf { it.isNotEmpty() }?.let { at("musicDescriptionShelfRenderer.description", text(it)) }))
        return Reply.json(twoColumn(header, at("musicShelfRenderer.contents", songs.map { songRow(it) })))
    }

    private fun artist(a: Artist): JsonObject {
        val songs = cat.artistSongs(a)
        val own = cat.albums.filter { it.artist == a.id }
        val tags = songs.flatMap { it.tags }.toSet()
        val alike = (cat.artists - a).map { o -> o to cat.artistSongs(o).flatMap { it.tags }.count { it in tags } }
            .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first.id }
        return page(listOf(shelf("Songs", songs.take(5).map { it.id }),
            carousel("Albums", own.filter { it.type == "Album" }.map { it.id }),
            carousel("Singles", own.filter { it.type != "Album" }.map { it.id }),
            carousel("Featured on", cat.playlistsWith(songs).map { it.id }),
            carousel("Fans might also like", alike)),
            header = at("musicImmersiveHeaderRenderer", j("title" to text(a.name), "description" to text(a.bio),
                "thumbnail" to thumb(a.id), "subscriptionButton" to at("subscribeButtonRenderer.subscriberCountText", text(a.subscribers)))))
    }

    /** The catalogue playlist [id] (with or without VL), or the account's liked songs as VLLM when signed in. */
    private fun playlist(id: String, auth: String?): Playlist? = when {
        id == "VLLM" -> auth?.let { Playlist("VLLM", "Liked music", cat.account.name, tracks = liked.toList()) }
        else -> cat.playlist(id) ?: cat.playlist("VL$id")
    }

    private fun playlistPage(p: Playlist): Reply {
        val header = at("musicResponsiveHeaderRenderer", j("title" to text(p.title), "thumbnail" to thumb(p.id),
            "subtitle" to line(listOf(plain("Playlist")), listOf(plain("${p.tracks.size} songs"))),
            "facepile" to at("avatarStackViewModel.text", j("content" to p.author)),
            "description" to at("musicDescriptionShelfRenderer.description", text(p.description))))
        return Reply.json(twoColumn(header, at("musicPlaylistShelfRenderer", playlistShelf(p, 0))))
    }

    private fun playlistShelf(p: Playlist, offset: Int) = j(
        "playlistId" to p.id.removePrefix("VL"),
        "contents" to p.tracks.drop(offset).take(PLAYLIST_PAGE).mapNotNull { cat.song(it) }.map { songRow(it) },
        "continuations" to more("pl", offset + PLAYLIST_PAGE, p.id, p.tracks.size),
    )

    private fun lyrics(song: Song): Reply = Reply.json(at("contents.sectionListRenderer.contents", listOf(
        Media.plainLyrics(song)?.let { at("musicDescriptionShelfRenderer", j("description" to text(it), "footer" to text("Source: Offleash stand-in"))) }
            ?: at("messageRenderer.text", text("Lyrics not available")),
    )))

    // ---- search ----

    private fun search(body: JsonObject): Reply {
        body.s("continuation")?.let { token ->
            val (kind, offset, query) = decode(token)?.takeIf { it.first in KINDS } ?: return error(400, "Invalid continuation.", "INVALID_ARGUMENT")
            val ids = cat.search(query, kind)
            return Reply.json(at("continuationContents.musicShelfContinuation", j(
                "contents" to ids.drop(offset).take(PAGE).map(::row), "continuations" to more(kind, offset + PAGE, query, ids.size))))
        }
        val query = body.s("query").orEmpty()
        val kind = kindOf(body.s("params"))
        val sections = if (kind != null) {
            val ids = cat.search(query, kind)
            listOf(shelf(LABELS[KINDS.indexOf(kind)], ids.take(PAGE), more(kind, PAGE, query, ids.size)))
        } else {
            // A song named in full by the query comes first as the top result card.
            val top = cat.search(query, "songs").firstOrNull()?.let { cat.song(it) }
                ?.takeIf { Catalogue.words(query).containsAll(Catalogue.words(it.title)) }
            listOfNotNull(top?.let { s -> at("musicCardShelfRenderer", j("title" to text(s.title), "thumbnail" to thumb(s.album),
                "subtitle" to line(listOf(plain("Song")), artistRuns(s), listOf(plain(clock(s.duration)))),
                "onTap" to at("watchEndpoint.videoId", s.id))) }) +
                CHIP_KINDS.map { k -> shelf(LABELS[KINDS.indexOf(k)], cat.search(query, k).take(3)) }
        }.filter { !isEmptyShelf(it) }
        val chips = at("chipCloudRenderer.chips", CHIP_KINDS.map { k ->
            at("chipCloudChipRenderer", j("text" to text(LABELS[KINDS.indexOf(k)]), "isSelected" to (k == kind),
                "navigationEndpoint" to at("searchEndpoint", j("query" to query, "params" to paramsOf(k)))))
        })
        return Reply.json(at("contents.tabbedSearchResultsRenderer.tabs", listOf(at("tabRenderer.content.sectionListRenderer",
            j("header" to chips, "contents" to sections.ifEmpty { listOf(at("itemSectionRenderer.contents",
                listOf(at("messageRenderer.text", text("No results for \"$query\""))))) })))))
    }

    /** The filter kind that search params select: field 1-5 of the filter message they carry, or a kind named in them. */
    private fun kindOf(params: String?): String? {
        if (params == null) return null
        val raw = URLDecoder.decode(params, Charsets.UTF_8)
        val bytes = runCatching { Base64.getDecoder().decode(raw) }.recoverCatching { Base64.getUrlDecoder().decode(raw) }
            .getOrDefault(ByteArray(0))
        val i = (0 until bytes.size - 3).firstOrNull { bytes[it] == 0x8a.toByte() && bytes[it + 1] == 0x01.toByte() }
        return i?.let { KINDS.getOrNull((bytes[it + 3].toInt() ushr 3) - 1) }
            ?: KINDS.firstOrNull { raw.lowercase().contains(it.dropLast(1)) }
    }

    private fun paramsOf(kind: String): String = URLEncoder.encode(Base64.getEncoder().encodeToString(
        byteArrayOf(0x12, 0x05, 0x8a.toByte(), 0x01, 0x02, ((KINDS.indexOf(kind) + 1) shl 3).toByte(), 0x01)), Charsets.UTF_8)

    // ---- next, player, like ----

    private fun next(body: JsonObject): Reply {
        val song = cat.song(body.s("videoId")) ?: return notFound()
        val listId = body.s("playlistId") ?: "RDAMVM${song.id}"
        val queue = cat.playlist("VL$listId")?.tracks?.mapNotNull { cat.song(it) } ?: (listOf(song) + cat.radio(song))
        val panel = queue.map { s ->
            at("playlistPanelVideoRenderer", j("videoId" to s.id, "title" to text(s.title), "selected" to (s == song),
                "longBylineText" to line(artistRuns(s), cat.album(s.album)?.let { listOf(link(it.title, it.id), plain(" • "), plain(it.year.toString())) }),
                "shortBylineText" to text(cat.artistNames(s).joinToString(" & ")), "lengthText" to text(clock(s.duration)),
                "thumbnail" to j("thumbnails" to thumbnails(s.album)),
                "navigationEndpoint" to at("watchEndpoint", j("videoId" to s.id, "playlistId" to listId))))
        }
        val tabs = listOf(
            at("tabRenderer", j("title" to "Up next", "content" to at("musicQueueRenderer.content.playlistPanelRenderer",
                j("playlistId" to listId, "contents" to panel)))),
            at("tabRenderer", j("title" to "Lyrics", "endpoint" to browseTo("MPLYt_${song.id}"))),
        )
        return Reply.json(j("contents" to at("singleColumnMusicWatchNextResultsRenderer.tabbedRenderer.watchNextTabbedResultsRenderer.tabs", tabs),
            "currentVideoEndpoint" to at("watchEndpoint.videoId", song.id)))
    }

    private fun player(body: JsonObject, auth: String?): Reply {
        val song = cat.song(body.s("videoId"))
        if (song?.refusal != null || song == null) {
            val reason = song?.refusal ?: "Video unavailable"
            return Reply.json(at("playabilityStatus", j("status" to if (song == null) "ERROR" else "UNPLAYABLE", "reason" to reason,
                "errorScreen" to at("playerErrorMessageRenderer", j("reason" to text(reason), "subreason" to text("Try another song"))))))
        }
        val formats = Media.RATES.map { (itag, rate) ->
            val length = Media.length(song, rate)
            // Every format is mono audio/wav with a bitrate eight times its sample rate, whereas
            // YouTube's player answer lists compressed audio/mp4 and audio/webm formats.
            j("itag" to itag, "mimeType" to "audio/wav", "bitrate" to rate * 8, "averageBitrate" to rate * 8,
                "contentLength" to length.toString(), "approxDurationMs" to (song.duration * 1000L).toString(),
                "audioSampleRate" to rate.toString(), "audioChannels" to 1,
                "url" to "https://rr1---sn-offleash.googlevideo.com/videoplayback?id=${song.id}&itag=$itag&mime=audio%2Fwav&clen=$length&dur=${song.duration}.000")
        }
        return Reply.json(j("playabilityStatus" to j("status" to "OK", "playableInEmbed" to true),
            "streamingData" to j("expiresInSeconds" to "21540", "adaptiveFormats" to formats),
            "videoDetails" to j("videoId" to song.id, "title" to song.title, "author" to cat.artistNames(song).joinToString(" & "),
                "channelId" to song.artists.first(), "lengthSeconds" to song.duration.toString(),
                "likeStatus" to auth?.let { if (song.id in liked) "LIKE" else "INDIFFERENT" })))
    }

    private fun like(like: Boolean, body: JsonObject, auth: String?): Reply {
        if (auth == null) return unauthenticated()
        val id = cat.song(body.o("target").s("videoId"))?.id ?: return error(400, "Invalid target.", "INVALID_ARGUMENT")
        liked.remove(id)
        if (like) liked.add(0, id)
        return Reply.json(j("actions" to listOf(at("addToToastAction.item.notificationTextRenderer.successResponseText",
            text(if (like) "Saved to your likes" else "Removed from your likes")))))
    }

    // ---- renderers ----

    private fun text(s: String) = j("runs" to listOf(plain(s)))
    private fun plain(s: String) = j("text" to s)
    private fun link(s: String, id: String) = j("text" to s, "navigationEndpoint" to browseTo(id))

    /** Runs of the non-empty segments, joined by " • ". */
    private fun line(vararg segments: List<JsonObject>?) = j("runs" to segments.filterNotNull().filter { it.isNotEmpty() }
        .flatMapIndexed { i, seg -> if (i == 0) seg else listOf(plain(" • ")) + seg })

    private fun artistRuns(s: Song) = s.artists.mapNotNull { cat.artist(it) }
        .flatMapIndexed { i, a -> (if (i > 0) listOf(plain(" & ")) else emptyList()) + link(a.name, a.id) }

    private fun browseTo(id: String, params: String? = null) = at("browseEndpoint", j("browseId" to id, "params" to params,
        "browseEndpointContextSupportedConfigs" to pageType(id)?.let { at("browseEndpointContextMusicConfig.pageType", it) }))

    private fun pageType(id: String) = when {
        id.startsWith("MPREb") -> "MUSIC_PAGE_TYPE_ALBUM"
        id.startsWith("UC") -> "MUSIC_PAGE_TYPE_ARTIST"
        id.startsWith("VL") -> "MUSIC_PAGE_TYPE_PLAYLIST"
        id.startsWith("MPLYt") -> "MUSIC_PAGE_TYPE_TRACK_LYRICS"
        else -> null
    }

    private fun thumbnails(key: String) =
        listOf(60, 544).map { j("url" to "${server.origin}/img/$key.png?s=$it", "width" to it, "height" to it) }

    private fun thumb(key: String) = at("musicThumbnailRenderer.thumbnail.thumbnails", thumbnails(key))

    private fun column(t: JsonObject) = at("musicResponsiveListItemFlexColumnRenderer.text", t)

    private fun songRow(s: Song, label: Boolean = false) = at("musicResponsiveListItemRenderer", j(
        "thumbnail" to thumb(s.album), "playlistItemData" to j("videoId" to s.id),
        "flexColumns" to listOf(
            j("runs" to listOf(j("text" to s.title, "navigationEndpoint" to at("watchEndpoint.videoId", s.id)))),
            line(if (label) listOf(plain("Song")) else null, artistRuns(s), listOf(plain(clock(s.duration)))),
            line(cat.album(s.album)?.let { listOf(link(it.title, it.id)) }),
        ).map(::column),
    ))

    private fun title(id: String): String = cat.album(id)?.title ?: cat.artist(id)?.name ?: cat.playlist(id)?.title ?: "Liked music"

    private fun subtitle(id: String, auth: String?): JsonObject {
        cat.album(id)?.let { a ->
            return line(listOf(plain(a.type)), cat.artist(a.artist)?.let { listOf(link(it.name, it.id)) }, listOf(plain(a.year.toString())))
        }
        cat.artist(id)?.let { return line(listOf(plain("Artist")), listOf(plain(it.subscribers))) }
        val p = playlist(id, auth)!!
        return line(listOf(plain("Playlist")), listOf(plain(p.author)), listOf(plain("${p.tracks.size} songs")))
    }

    /** A list row: a song row, or an album, artist or playlist row that opens its page. */
    private fun row(id: String, auth: String? = null) = cat.song(id)?.let { songRow(it, label = true) }
        ?: at("musicResponsiveListItemRenderer", j("thumbnail" to thumb(id), "navigationEndpoint" to browseTo(id),
            "flexColumns" to listOf(text(title(id)), subtitle(id, auth)).map(::column)))

    /** A carousel card: a song row, or a two-row item for an album, artist or playlist. */
    private fun card(id: String) = cat.song(id)?.let { songRow(it) }
        ?: at("musicTwoRowItemRenderer", j("title" to text(title(id)), "subtitle" to subtitle(id, null),
            "navigationEndpoint" to browseTo(id), "thumbnailRenderer" to thumb(id)))

    private fun carousel(title: String, ids: List<String>) = at("musicCarouselShelfRenderer", j(
        "header" to at("musicCarouselShelfBasicHeaderRenderer.title", text(title)), "contents" to ids.map(::card)))

    private fun shelf(title: String, ids: List<String>, continuations: List<JsonObject>? = null, auth: String? = null) =
        at("musicShelfRenderer", j("title" to text(title), "contents" to ids.map { row(it, auth) }, "continuations" to continuations))

    /** A single-tab browse page; shelves with nothing in them are left out. */
    private fun page(sections: List<JsonObject>, header: JsonObject? = null, sectionHeader: JsonObject? = null) = j(
        "header" to header,
        "contents" to at("singleColumnBrowseResultsRenderer.tabs", listOf(at("tabRenderer.content.sectionListRenderer", j(
            "header" to sectionHeader, "contents" to sections.filter { !isEmptyShelf(it) })))),
    )

    private fun twoColumn(header: JsonObject, shelf: JsonObject) = at("contents.twoColumnBrowseResultsRenderer", j(
        "tabs" to listOf(at("tabRenderer.content.sectionListRenderer.contents", listOf(header))),
        "secondaryContents" to at("sectionListRenderer.contents", listOf(shelf)),
    ))

    private fun isEmptyShelf(section: JsonObject) =
        ((section.values.first() as? JsonObject)?.get("contents") as? JsonArray)?.isEmpty() == true

    // ---- continuation tokens: kind, offset and playlist id or query ----

    private fun more(kind: String, offset: Int, key: String, total: Int): List<JsonObject>? = if (offset >= total) null else
        listOf(at("nextContinuationData.continuation", Base64.getUrlEncoder().withoutPadding().encodeToString("$kind\n$offset\n$key".toByteArray())))

    private fun decode(token: String): Triple<String, Int, String>? = runCatching {
        val parts = Base64.getUrlDecoder().decode(token).decodeToString().split("\n", limit = 3)
        Triple(parts[0], parts[1].toInt(), parts[2])
    }.getOrNull()

    companion object {
        const val PAGE = 5
        const val PLAYLIST_PAGE = 10
        val KINDS = listOf("songs", "videos", "albums", "artists", "playlists")
        val LABELS = listOf("Songs", "Videos", "Albums", "Artists", "Playlists")
        val CHIP_KINDS = KINDS - "videos"
    }
}
