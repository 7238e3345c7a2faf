/*
 * Converts renderer-based JSON response trees (kotlinx.serialization JsonElement) into the app's
 * feed, search, album, playlist, artist, mood and queue models. Each public entry point finds
 * renderer objects, either by walking the tree recursively or through findAll/findFirst. Item
 * renderers go to parseFeedItem, which picks the responsive-list or two-row parser. Those parsers
 * classify an item as album, playlist, artist or track from its browse endpoint's page type, then
 * read artist, year, count and duration from byline text segments. The object holds only constant
 * sets and regexes, so calls can come in any order, and missing fields generally make a parser
 * return null or skip the entry.
 */
package dev.calnonex.offleash.core.parse

import dev.calnonex.offleash.core.model.AlbumPage
import dev.calnonex.offleash.core.model.AlbumSummary
import dev.calnonex.offleash.core.model.ArtistPage
import dev.calnonex.offleash.core.model.ArtistSummary
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.HomeChip
import dev.calnonex.offleash.core.model.HomeFeed
import dev.calnonex.offleash.core.model.MoodCategory
import dev.calnonex.offleash.core.model.PlaylistPage
import dev.calnonex.offleash.core.model.PlaylistSummary
import dev.calnonex.offleash.core.model.SearchFilter
import dev.calnonex.offleash.core.model.SearchResults
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.model.TrackContinuation
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object YoutubeiParsers {

    /**
     * Byline segments exactly equal to one of these strings are taken as kind labels and skipped
     * when picking an artist or author; the match is case-sensitive, so "album" would not be
     * skipped.
     */
    private val TYPE_LABELS = setOf(
        "Album", "Single", "EP", "Song", "Video", "Episode",
        "Playlist", "Chart", "Profile", "Artist", "Podcast",
    )
    /**
     * Used with matches(), so the whole segment must be the year: "2019" matches, but "2019
     * remaster" and "1899" do not.
     */
    private val YEAR_REGEX = Regex("""(19|20)\d{2}""")
    /**
     * Used with find(), so the phrase can sit anywhere in a segment: "Mix • 1,234 Songs" gives
     * group 1 "1,234", and IGNORE_CASE lets "Songs" match.
     */
    private val COUNT_REGEX = Regex("""([\d,]+)\s+(songs|tracks)""", RegexOption.IGNORE_CASE)

    /**
     * Gives one run list per column, in column order; callers treat index 0 as the title, 1 as the
     * byline and 2 as the album column, and get an empty list when the key is absent.
     */
    private fun JsonObject.flexColumnRuns(fixed: Boolean = false): List<List<JsonObject>> {
        val key = if (fixed) "fixedColumns" else "flexColumns"
        val colKey = if (fixed) "musicResponsiveListItemFixedColumnRenderer"
        else "musicResponsiveListItemFlexColumnRenderer"
        return arr(key)?.map { it.asObj().obj(colKey).obj("text").runsOf() }.orEmpty()
    }

    /**
     * Joins the runs with no separator and trims only the ends, so the runs "Artist", " • ",
     * "2020" become "Artist • 2020".
     */
    private fun List<JsonObject>.columnText(): String =
        joinToString("") { it.str("text").orEmpty() }.trim()

    /**
     * Reads only the item's own endpoint, not endpoints nested inside its text runs.
     */
    private fun JsonObject.ownBrowseEndpoint(): JsonObject? =
        obj("navigationEndpoint").obj("browseEndpoint")

    /**
     * The argument may be null; callers pass the result of ownBrowseEndpoint straight in.
     */
    private fun pageTypeOf(browseEndpoint: JsonObject?): String? =
        browseEndpoint.obj("browseEndpointContextSupportedConfigs").obj("browseEndpointContextMusicConfig")
            .str("pageType")

    // Fallback when the endpoint carries no page type: guess it from the browse id prefix.
    private fun inferPageType(browseId: String?): String? = when {
        // Any id without one of these prefixes gives null, and each caller then handles the
        // missing page type in its own way.
        browseId == null -> null
        browseId.startsWith("MPREb") -> "MUSIC_PAGE_TYPE_ALBUM"
        browseId.startsWith("VL") -> "MUSIC_PAGE_TYPE_PLAYLIST"
        browseId.startsWith("UC") -> "MUSIC_PAGE_TYPE_ARTIST"
        else -> null
    }

    /**
     * Strips thousands separators before converting, so "1,234 songs" gives 1234; it returns null
     * when there is no "N songs/tracks" phrase or when the digits overflow Int.
     */
    private fun parseCount(text: String): Int? =
        COUNT_REGEX.find(text)?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull()

    /**
     * An item with a browse endpoint and a known page type becomes an album, playlist or artist
     * summary, and an unrecognised page type gives null. Only items with no endpoint or no
     * resolvable page type go on to track parsing, which reuses the title and columns already
     * computed.
     */
    fun parseResponsiveListItem(item: JsonObject): FeedItem? {
        val flex = item.flexColumnRuns()
        val titleRuns = flex.getOrNull(0) ?: return null
        val title = titleRuns.columnText().takeIf { it.isNotEmpty() } ?: return null
        val thumb = thumbnailUrlOf(item)
        val browseEndpoint = item.ownBrowseEndpoint()
        var pageType = pageTypeOf(browseEndpoint)
        if (pageType == null) pageType = inferPageType(browseEndpoint.str("browseId"))

        if (browseEndpoint != null && pageType != null) {
            // An endpoint without a browseId drops the whole item; it is not retried as a track.
            val browseId = browseEndpoint.str("browseId") ?: return null
            val byline = flex.getOrNull(1)?.segmentsOf().orEmpty()
            // Artists keep the raw joined byline text as their subtitle, and an empty string
            // becomes null.
            val bylineText = flex.getOrNull(1)?.columnText()
            return when (pageType) {
                "MUSIC_PAGE_TYPE_ALBUM" -> FeedItem.OfAlbum(
                    albumSummaryFromByline(browseId, title, byline, thumb))
                "MUSIC_PAGE_TYPE_PLAYLIST" -> FeedItem.OfPlaylist(
                    playlistSummaryFromByline(browseId, title, byline, thumb))
                "MUSIC_PAGE_TYPE_ARTIST", "MUSIC_PAGE_TYPE_USER_CHANNEL", "MUSIC_PAGE_TYPE_NON_MUSIC" ->
                    FeedItem.OfArtist(ArtistSummary(browseId, title, thumb,
                        bylineText?.takeIf { it.isNotEmpty() }))
                else -> null
            }
        }

        return parseTrackFromResponsive(item, title, flex)?.let { FeedItem.OfTrack(it) }
    }

    /**
     * The last year segment wins, and the first segment that is neither a kind label nor a year
     * becomes the artist. For example, "Album", "Some Artist", "2021" gives artist "Some Artist"
     * and year "2021".
     */
    private fun albumSummaryFromByline(browseId: String, title: String,
                                       byline: List<TextSegment>, thumb: String?): AlbumSummary {
        var artist: String? = null; var year: String? = null
        for (seg in byline) {
            val s = seg.text
            if (s in TYPE_LABELS) continue
            if (YEAR_REGEX.matches(s)) { year = s; continue }
            if (artist == null) artist = s
        }
        return AlbumSummary(browseId, title, artist, year, thumb)
    }

    /**
     * An author is accepted only after a kind label has appeared, and count and "views"/"likes"
     * segments are skipped. For example, "Playlist", "Some User", "1,234 songs" gives author "Some
     * User" and count 1234, while a byline with no kind label leaves the author null.
     */
    private fun playlistSummaryFromByline(browseId: String, title: String,
                                          byline: List<TextSegment>, thumb: String?): PlaylistSummary {
        var author: String? = null; var count: Int? = null; var sawType = false
        for (seg in byline) {
            val s = seg.text
            if (s in TYPE_LABELS) { sawType = true; continue }
            if (parseCount(s) != null) { count = parseCount(s); continue }
            val isStat = s.endsWith("views") || s.endsWith("likes")
            if (!isStat && sawType && author == null) author = s
        }
        return PlaylistSummary(browseId, title, author, count, thumb)
    }

    /**
     * The default arguments let callers pass just the item; parseResponsiveListItem passes its own
     * title and columns so they are not computed twice.
     */
    fun parseTrackFromResponsive(
        item: JsonObject,
        title: String = item.flexColumnRuns().getOrNull(0)?.columnText() ?: "",
        flex: List<List<JsonObject>> = item.flexColumnRuns(),
    ): Track? {
        if (title.isEmpty()) return null

        // The video id is searched for in order: playlistItemData, then a watch endpoint on a
        // title run, then the first watchEndpoint under the overlay; if none is found the item is
        // not a track.
        var videoId = item.obj("playlistItemData").str("videoId")
        if (videoId == null) {
            videoId = flex.getOrNull(0)?.firstNotNullOfOrNull { run ->
                run.obj("navigationEndpoint").obj("watchEndpoint").str("videoId")
            }
        }
        if (videoId == null) {
            videoId = findFirst(item.obj("overlay"), "watchEndpoint").asObj().str("videoId") ?: return null
        }

        val artists = mutableListOf<String>(); var artistBrowseId: String? = null
        var durationSec: Int? = null
        val byline = flex.getOrNull(1)?.segmentsOf().orEmpty()
        // Kind labels and stat texts are skipped, and a duration-like segment sets the duration.
        // Every remaining segment becomes an artist, so "Song", "Artist A", "Artist B", "3:45"
        // gives two artists plus a duration.
        for (seg in byline) {
            val s = seg.text
            if (s in TYPE_LABELS) continue
            if (isDurationText(s)) { durationSec = parseDurationSeconds(s); continue }
            if (s.endsWith("views") || s.endsWith("plays") || s.endsWith("likes")) continue
            artists.add(s)
            // Only the first artist segment that carries a browse id with an artist, user-channel
            // or missing page type supplies artistBrowseId; later artists cannot replace it.
            if (artistBrowseId == null) {
                val pt = seg.pageType()
                if (seg.browseId() != null && (pt == "MUSIC_PAGE_TYPE_ARTIST"
                            || pt == "MUSIC_PAGE_TYPE_USER_CHANNEL"
                            || pt == null)
                ) {
                    artistBrowseId = seg.browseId()
                }
            }
        }

        var album: String? = null; var albumId: String? = null
        // Only segments that link to an album page count, and when several do, the last one sets
        // both the name and the id.
        for (seg in flex.getOrNull(2)?.segmentsOf().orEmpty()) {
            if (seg.pageType() == "MUSIC_PAGE_TYPE_ALBUM") {
                album = seg.text; albumId = seg.browseId()
            }
        }
        // Fixed columns are read only when the byline gave no duration, and the last column whose
        // text parses wins.
        if (durationSec == null) {
            for (col in item.flexColumnRuns(fixed = true)) {
                parseDurationSeconds(col.columnText())?.let { durationSec = it }
            }
        }

        return Track(videoId, title, artists, artistBrowseId, album, albumId, durationSec,
            thumbnailUrlOf(item), headerThumbnailUrlOf(item))
    }

    /**
     * The endpoint is taken from the item itself, then from the first subtitle segment that has
     * one, then from the title runs. With none of these, a watch videoId makes a bare track whose
     * artist is the first subtitle segment; otherwise the item is dropped. Unlike the responsive
     * parser, an unknown page type here gives null.
     */
    fun parseTwoRowItem(item: JsonObject): FeedItem? {
        val title = item.obj("title").textOf()?.takeIf { it.isNotEmpty() } ?: return null
        val thumb = thumbnailUrlOf(item)
        val subtitleSegs = item.obj("subtitle").runsOf().segmentsOf()
        var browseEndpoint = item.ownBrowseEndpoint()
        if (browseEndpoint == null) {
            browseEndpoint = subtitleSegs.firstNotNullOfOrNull { it.browseEndpoint() }
            if (browseEndpoint == null) {
                browseEndpoint = item.obj("title").runsOf().firstNotNullOfOrNull {
                    it.obj("navigationEndpoint").obj("browseEndpoint")
                }
            }
        }
        val watchVideoId = item.obj("navigationEndpoint").obj("watchEndpoint").str("videoId")
        if (browseEndpoint == null) {
            watchVideoId?.let { videoId ->
                return FeedItem.OfTrack(Track(videoId, title,
                    listOfNotNull(subtitleSegs.firstOrNull()?.text),
                    null, null, null,
                    subtitleSegs.firstNotNullOfOrNull { parseDurationSeconds(it.text) },
                    thumb,
                    headerThumbnailUrlOf(item)))
            }
            return null
        }

        val browseId = browseEndpoint.str("browseId") ?: return null
        var pageType = pageTypeOf(browseEndpoint)
        // A browse id whose prefix inferPageType does not know drops the item.
        if (pageType == null) pageType = inferPageType(browseId) ?: return null

        return when (pageType) {
            "MUSIC_PAGE_TYPE_ALBUM" ->
                FeedItem.OfAlbum(albumSummaryFromByline(browseId, title, subtitleSegs, thumb))
            "MUSIC_PAGE_TYPE_PLAYLIST" ->
                FeedItem.OfPlaylist(playlistSummaryFromByline(browseId, title, subtitleSegs, thumb))
            "MUSIC_PAGE_TYPE_ARTIST", "MUSIC_PAGE_TYPE_USER_CHANNEL", "MUSIC_PAGE_TYPE_NON_MUSIC" ->
                FeedItem.OfArtist(ArtistSummary(browseId, title, thumb,
                    item.obj("subtitle").textOf()))
            else -> null
        }
    }

    /**
     * The responsive renderer is checked first, so a container holding both keys is parsed only as
     * a responsive item; any other renderer gives null.
     */
    fun parseFeedItem(element: JsonElement): FeedItem? {
        val container = element.asObj() ?: return null
        container.obj("musicResponsiveListItemRenderer")?.let { return parseResponsiveListItem(it) }
        container.obj("musicTwoRowItemRenderer")?.let { return parseTwoRowItem(it) }
        return null
    }

    /**
     * The title comes from the basic carousel header first, then from the other header renderer.
     */
    private fun carouselTitle(shelf: JsonObject): String? =
        shelf.obj("header")?.obj("musicCarouselShelfBasicHeaderRenderer")?.obj("title").textOf()
            ?: shelf.obj("header")?.obj("musicCarouselShelfHeaderRenderer")?.obj("title").textOf()

    /**
     * A missing or non-array element gives an empty list, and entries that parse to null are
     * dropped.
     */
    private fun JsonElement?.itemsOf(): List<FeedItem> =
        asArr()?.mapNotNull { parseFeedItem(it) }.orEmpty()

    /**
     * Sections come out in the order they are met during the walk.
     */
    fun parseSections(root: JsonElement): List<Section> = buildList {
        walkSections(root, this)
    }

    // Recursively searches for section lists and shelf continuations; depth-capped against deep nesting.
    private fun walkSections(node: JsonElement, out: MutableList<Section>, depth: Int = 0) {
        // Depth rises by one at each object or array level, and deeper nodes are silently ignored.
        if (depth > TREE_WALK_MAX_DEPTH) return
        when (node) {
            is JsonObject -> {
                // A section list takes precedence over a shelf continuation on the same node, and
                // neither kind of node has its other keys walked further.
                val sectionList = node.obj("sectionListRenderer") ?: node.obj("sectionListContinuation")
                val sectionContinuation = node.obj("musicShelfContinuation")
                    ?: node.obj("musicPlaylistShelfContinuation")
                when {
                    sectionList != null -> processSectionContents(sectionList.arr("contents"), out, depth)
                    sectionContinuation != null -> {
                        val items = sectionContinuation.arr("contents").itemsOf()
                        // Continuation sections have no title, and empty ones are not emitted.
                        if (items.isNotEmpty()) out.add(Section(null, items))
                    }
                    else -> node.values.forEach { walkSections(it, out, depth + 1) }
                }
            }
            is JsonArray -> node.forEach { walkSections(it, out, depth + 1) }
            else -> Unit
        }
    }

    /**
     * It receives the caller's depth, so recursion that alternates with walkSections counts toward
     * the same cap.
     */
    private fun processSectionContents(contents: JsonArray?, out: MutableList<Section>, depth: Int = 0) {
        if (depth > TREE_WALK_MAX_DEPTH) return
        contents ?: return
        // Items from untitled item sections are gathered and emitted as one section.
        val anonymous = mutableListOf<FeedItem>()
        // Flushing before every other kind of entry keeps document order. For example, item
        // section A, item section B, carousel C, item section D gives an untitled A+B section,
        // then C, then an untitled D.
        fun flushAnonymous() {
            if (anonymous.isNotEmpty()) {
                out.add(Section(null, anonymous.toList()))
                // The section gets a copy made by toList, because clearing the shared buffer would
                // otherwise empty the list already stored in the section.
                anonymous.clear()
            }
        }
        for (entry in contents) {
            val e = entry.asObj() ?: continue
            when {
                // Keys are tested in this fixed order, so an entry with several renderer keys is
                // handled by the first match, and a key whose value is not an object skips the
                // entry.
                e.containsKey("musicCarouselShelfRenderer") -> {
                    flushAnonymous()
                    val shelf = e.obj("musicCarouselShelfRenderer") ?: continue
                    shelf.arr("contents").itemsOf().takeIf { it.isNotEmpty() }
                        ?.let { out.add(Section(carouselTitle(shelf), it)) }
                }
                e.containsKey("musicShelfRenderer") -> {
                    flushAnonymous()
                    val shelf = e.obj("musicShelfRenderer") ?: continue
                    shelf.arr("contents").itemsOf().takeIf { it.isNotEmpty() }
                        ?.let { out.add(Section(shelf.obj("title").textOf(), it)) }
                }
                // A card shelf becomes its own untitled section holding a single track.
                e.containsKey("musicCardShelfRenderer") -> {
                    flushAnonymous()
                    parseCardShelfTrack(e.obj("musicCardShelfRenderer") ?: continue)
                        ?.let { out.add(Section(null, listOf(FeedItem.OfTrack(it)))) }
                }
                e.containsKey("itemSectionRenderer") -> {
                    val section = e.obj("itemSectionRenderer") ?: continue
                    anonymous.addAll(section.arr("contents").itemsOf())
                }
                e.containsKey("musicShelfContinuation") -> {
                    flushAnonymous()
                    val shelf = e.obj("musicShelfContinuation") ?: continue
                    shelf.arr("contents").itemsOf()
                        .takeIf { it.isNotEmpty() }
                        ?.let { out.add(Section(null, it)) }
                }
                e.containsKey("musicPlaylistShelfContinuation") -> {
                    flushAnonymous()
                    val shelf = e.obj("musicPlaylistShelfContinuation") ?: continue
                    shelf.arr("contents").itemsOf()
                        .takeIf { it.isNotEmpty() }
                        ?.let { out.add(Section(null, it)) }
                }
                e.containsKey("sectionListRenderer") -> {
                    flushAnonymous()
                    processSectionContents(e.obj("sectionListRenderer").arr("contents"),
                        out, depth + 1)
                }
                else -> {
                    // Unknown wrappers are walked generically, so section lists or continuations
                    // nested inside them are still found.
                    flushAnonymous()
                    walkSections(e, out, depth + 1)
                }
            }
        }
        // Item-section items left over after the last entry are emitted here.
        flushAnonymous()
    }

    /**
     * Album fields are always null. Unlike the responsive parser, artistBrowseId is the first
     * non-null browse id among artist segments, whatever its page type.
     */
    fun parseCardShelfTrack(shelf: JsonObject): Track? {
        // The onTap watch endpoint is tried first and the thumbnail overlay second; without
        // either, no track is made.
        var videoId = shelf.obj("onTap")?.obj("watchEndpoint")?.str("videoId")
        if (videoId == null) {
            videoId = findFirst(shelf.obj("thumbnailOverlay"), "watchEndpoint").asObj().str("videoId")
                ?: return null
        }
        val title = shelf.obj("title").textOf()?.takeIf { it.isNotEmpty() } ?: return null

        val artists = mutableListOf<String>(); var artistBrowseId: String? = null
        var durationSec: Int? = null
        for (seg in shelf.obj("subtitle").runsOf().segmentsOf()) {
            val s = seg.text
            if (s in TYPE_LABELS) continue
            if (isDurationText(s)) { durationSec = parseDurationSeconds(s); continue }
            if (s.endsWith("views") || s.endsWith("plays") || s.endsWith("likes")) continue
            artists.add(s); artistBrowseId = artistBrowseId ?: seg.browseId()
        }
        return Track(videoId, title, artists, artistBrowseId, null, null, durationSec,
            thumbnailUrlOf(shelf),
            headerThumbnailUrlOf(shelf))
    }

    /**
     * Each chip needs a trimmed, non-empty label and a browse endpoint, from the navigation
     * endpoint or else the selected command, with a non-empty browseId. Labels are de-duplicated,
     * so the first chip with a given label is kept.
     */
    fun parseHomeChips(root: JsonElement): List<HomeChip> {
        val chips = mutableListOf<HomeChip>(); val seen = mutableSetOf<String>()
        findAll(root, "chipCloudRenderer").forEach { cloud ->
            cloud.asObj()?.arr("chips")?.forEach { chipEl ->
                val renderer = chipEl.asObj()?.obj("chipCloudChipRenderer") ?: return@forEach
                val label = renderer.obj("text").textOf()?.trim() ?: return@forEach
                if (label.isEmpty()) return@forEach
                val browseEndpoint = renderer.obj("navigationEndpoint")?.obj("browseEndpoint")
                    ?: renderer.obj("onSelectedCommand")?.obj("browseEndpoint") ?: return@forEach
                val browseId = browseEndpoint.str("browseId")?.takeIf { it.isNotEmpty() } ?: return@forEach
                if (seen.add(label)) chips += HomeChip(label, browseId, browseEndpoint.str("params"))
            }
        }
        return chips
    }

    fun parseHome(root: JsonElement): HomeFeed = HomeFeed(parseSections(root), parseHomeChips(root))

    /**
     * Chips are collected from anywhere in the tree, and labels are not trimmed here, unlike home
     * chips. A chip without a search endpoint still yields a filter with null params, and the
     * first chip wins on a duplicate label.
     */
    fun parseSearchFilters(root: JsonElement): List<SearchFilter> {
        val filters = mutableListOf<SearchFilter>(); val seen = mutableSetOf<String>()
        findAll(root, "chipCloudChipRenderer").forEach { chipEl ->
            val chip = chipEl.asObj() ?: return@forEach
            val label = chip.obj("text").textOf() ?: return@forEach
            if (label.isEmpty()) return@forEach
            val params = chip.obj("navigationEndpoint")?.obj("searchEndpoint")?.str("params")
            if (seen.add(label)) filters += SearchFilter(label, params)
        }
        return filters
    }

    fun parseSearch(root: JsonElement): SearchResults =
        SearchResults(parseSections(root), parseSearchFilters(root), parseContinuationToken(root))

    /**
     * Returns the first non-empty token from three searches in turn: continuations listed on a
     * section list, then any nextContinuationData in the tree, then a continuationItemRenderer's
     * command token or direct endpoint token.
     */
    fun parseContinuationToken(root: JsonElement): String? {
        for (list in findAll(root, "sectionListRenderer")) {
            list.asObj()?.arr("continuations")?.firstNotNullOfOrNull {
                it.asObj()?.obj("nextContinuationData")?.str("continuation")
            }?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        findAll(root, "nextContinuationData").forEach {
            it.asObj()?.str("continuation")?.takeIf { t -> t.isNotEmpty() }?.let { return it }
        }
        findAll(root, "continuationItemRenderer").forEach {
            val endpoint = it.asObj()?.obj("continuationEndpoint") ?: return@forEach
            val token = endpoint.obj("continuationCommand")?.str("token") ?: endpoint.str("token")
            if (!token.isNullOrEmpty()) return token
        }
        return null
    }

    /**
     * Only track items are kept from the parsed sections; albums, playlists and artists in a
     * continuation page are discarded.
     */
    fun parsePlaylistContinuation(root: JsonElement): TrackContinuation =
        TrackContinuation(
            parseSections(root).flatMap { it.items }.filterIsInstance<FeedItem.OfTrack>().map { it.track },
            parseContinuationToken(root),
        )

    /**
     * Buttons without a title, a browse endpoint or params are skipped. A missing browseId falls
     * back to whatever MoodCategory holds when built from title and params alone.
     */
    fun parseMoods(root: JsonElement): List<MoodCategory> =
        findAll(root, "musicNavigationButtonRenderer").mapNotNull { buttonElement ->
            val entry = buttonElement.asObj() ?: return@mapNotNull null
            val title = entry.obj("buttonText").textOf()
                ?: entry.obj("text").textOf() ?: return@mapNotNull null
            val browseEndpoint = entry.obj("clickCommand")?.obj("browseEndpoint")
                ?: entry.obj("navigationEndpoint")?.obj("browseEndpoint")
                ?: return@mapNotNull null
            val params = browseEndpoint.str("params") ?: return@mapNotNull null
            MoodCategory(title, params, browseEndpoint.str("browseId")
                ?: MoodCategory(title, params).browseId)
        }

    // Picks the largest track shelf on the page.
    private fun pageTracks(root: JsonElement): List<Track> {
        // The shelf yielding the most tracks wins. Because a shelf replaces best only when
        // strictly larger, ties keep the earlier one, and musicShelfRenderer shelves are searched
        // first.
        var best = emptyList<Track>()
        for (key in listOf("musicShelfRenderer", "musicPlaylistShelfRenderer")) {
            for (shelf in findAll(root, key)) {
                val tracks = shelf.asObj()?.arr("contents")?.mapNotNull {
                    // Only responsive list items that parse as tracks count toward a shelf's size.
                    it.asObj()?.obj("musicResponsiveListItemRenderer")?.let { r -> parseResponsiveListItem(r) }
                }.orEmpty().filterIsInstance<FeedItem.OfTrack>().mapNotNull { it.track }
                if (tracks.size > best.size) best = tracks
            }
        }
        return best
    }

    /**
     * A responsive header is preferred over a detail header when both exist.
     */
    private fun responsiveOrDetailHeader(root: JsonElement): JsonObject? =
        findFirst(root, "musicResponsiveHeaderRenderer")?.asObj()
            ?: findFirst(root, "musicDetailHeaderRenderer")?.asObj()

    /**
     * Returns the first subtitle segment that is exactly a year in the 1900–2099 range.
     */
    private fun headerYear(head: JsonObject?): String? =
        head?.obj("subtitle").runsOf().segmentsOf()
            .firstOrNull { YEAR_REGEX.matches(it.text) }?.text

    /**
     * The browse id comes from the caller, not the response. Missing fields fall back in turn,
     * ending with an empty title, a null artist or a null description, and tracks come from the
     * largest track shelf.
     */
    fun parseAlbum(root: JsonElement, browseId: String): AlbumPage {
        val head = responsiveOrDetailHeader(root)
        val title = head.obj("title").textOf()
            ?: findFirst(root, "musicCardShelfRenderer").asObj().obj("title").textOf() ?: ""
        // Without a strapline, the artist is the first subtitle segment that is neither a kind
        // label nor a year.
        val artist = head.obj("straplineTextOne").textOf()
            ?: head?.obj("subtitle").runsOf().segmentsOf()
                .firstOrNull { it.text !in TYPE_LABELS && !YEAR_REGEX.matches(it.text) }?.text
        val description = head.obj("description")?.obj("musicDescriptionShelfRenderer")
            ?.obj("description").textOf()
            ?: findFirst(root, "musicDescriptionShelfRenderer").asObj().obj("description").textOf()
        return AlbumPage(
            AlbumSummary(browseId, title, artist, headerYear(head), head?.let { headerThumbnailUrlOf(it) }),
            description, pageTracks(root),
        )
    }

    fun parsePlaylist(root: JsonElement, @Suppress("UNUSED_PARAMETER") browseId: String): PlaylistPage {
        val head = responsiveOrDetailHeader(root)
        val title = head.obj("title").textOf() ?: ""
        // The author is taken from the facepile avatar-stack text first, then the strapline, then
        // the first subtitle segment that is neither a kind label nor a year.
        val author = head.obj("facepile")?.obj("avatarStackViewModel")?.obj("text").textOf()
            ?: head.obj("straplineTextOne").textOf()
            ?: head?.obj("subtitle").runsOf().segmentsOf()
                .firstOrNull { it.text !in TYPE_LABELS && !YEAR_REGEX.matches(it.text) }?.text
        return PlaylistPage(title, author, head?.let { headerThumbnailUrlOf(it) }, pageTracks(root),
            parseContinuationToken(root))
    }

    fun parseArtist(root: JsonElement): ArtistPage {
        // Only the root's top-level header key is checked for the visual header, while the
        // immersive header can also be found anywhere in the tree.
        val headerWrapper = root.asObj()?.obj("header")
        val visual = headerWrapper?.obj("musicVisualHeaderRenderer")
        val immersive = headerWrapper?.obj("musicImmersiveHeaderRenderer")
            ?: findFirst(root, "musicImmersiveHeaderRenderer")?.asObj()
        val name = visual.obj("title").textOf() ?: immersive.obj("title").textOf()
            ?: responsiveOrDetailHeader(root)?.obj("title").textOf() ?: ""
        val thumb = visual?.let { headerThumbnailUrlOf(it) } ?: immersive?.let { headerThumbnailUrlOf(it) }
        // Sections are read from the root's contents object when there is one, otherwise from the
        // whole root.
        return ArtistPage(name, thumb, parseSections(root.asObj()?.obj("contents") ?: root))
    }

    /**
     * Each panel needs a video id, taken directly or from its watch endpoint, and a non-empty
     * title, or it is skipped.
     */
    fun parseNextTracks(root: JsonElement): List<Track> {
        val tracks = mutableListOf<Track>()
        for (panelElement in findAll(root, "playlistPanelVideoRenderer")) {
            val renderer = panelElement.asObj() ?: continue
            val videoId = renderer.str("videoId")
                ?: renderer.obj("navigationEndpoint")?.obj("watchEndpoint")?.str("videoId")
                ?: continue
            val title = renderer.obj("title").textOf()?.takeIf { it.isNotEmpty() } ?: continue

            val byline = renderer.obj("longBylineText").runsOf().segmentsOf()
            val artists = mutableListOf<String>(); var artistBrowseId: String? = null
            // Only the first long-byline segment can be the artist, and it is skipped if it ends
            // in "views", "likes" or "plays"; its browse id, if any, becomes artistBrowseId.
            byline.firstOrNull()?.text?.let { s ->
                if (!s.endsWith("views") && !s.endsWith("likes") && !s.endsWith("plays")) {
                    artists.add(s); artistBrowseId = byline[0].browseId()
                }
            }
            if (artists.isEmpty())
                // The fallback adds the whole short byline text as one artist, with no browse id.
                renderer.obj("shortBylineText").textOf()?.let { artists.add(it) }

            // Both thumbnail fields are read from the same thumbnails array, one through
            // bestThumbnailUrl and the other through largestThumbnailUrl.
            tracks += Track(videoId, title, artists, artistBrowseId, null, null,
                parseDurationSeconds(renderer.obj("lengthText").textOf()),
                bestThumbnailUrl(renderer.obj("thumbnail").arr("thumbnails")),
                largestThumbnailUrl(renderer.obj("thumbnail").arr("thumbnails")))
        }
        return tracks
    }
}
