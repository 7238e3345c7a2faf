/*
 * Wraps an HTTP transport to call a JSON API as one of several client contexts, builds each
 * request body, and hands the parsed response to YoutubeiParsers or StreamResolver. Cookie-session
 * calls go through postJson and postRaw, and bearer-token calls go through postJsonOAuth and
 * postRawOAuth. Both paths turn a 4xx other than 429 into ContextRejected and any other non-200
 * status into NetworkFailure, and parseJsonObject also rejects a 200 body that carries an "error"
 * object. OAuth browse calls run through browseOAuth, which tries a cascade of configurations and
 * stores the last success in browseWinner, shared by all threads, so later calls try it first.
 * Identity and lyrics lookups return most failures as result values instead of throwing.
 */
package dev.calnonex.offleash.core.api

import dev.calnonex.offleash.core.auth.AuthSession
import dev.calnonex.offleash.core.auth.IdentityLookup
import dev.calnonex.offleash.core.auth.SessionValidation
import dev.calnonex.offleash.core.error.ContextRejected
import dev.calnonex.offleash.core.error.NetworkFailure
import dev.calnonex.offleash.core.error.OffleashException
import dev.calnonex.offleash.core.error.ParseFailure
import dev.calnonex.offleash.core.error.PlayerRefused
import dev.calnonex.offleash.core.error.isAuthRefusal
import dev.calnonex.offleash.core.model.AccountIdentity
import dev.calnonex.offleash.core.model.AlbumPage
import dev.calnonex.offleash.core.model.ArtistPage
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.HomeChip
import dev.calnonex.offleash.core.model.HomeFeed
import dev.calnonex.offleash.core.model.LyricsLine
import dev.calnonex.offleash.core.model.LyricsResult
import dev.calnonex.offleash.core.model.MoodCategory
import dev.calnonex.offleash.core.model.PlaylistPage
import dev.calnonex.offleash.core.model.PlaylistSummary
import dev.calnonex.offleash.core.model.SearchFilter
import dev.calnonex.offleash.core.model.SearchResults
import dev.calnonex.offleash.core.model.Section
import dev.calnonex.offleash.core.model.StreamInfo
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.model.TrackContinuation
import dev.calnonex.offleash.core.parse.YoutubeiParsers
import dev.calnonex.offleash.core.parse.arr
import dev.calnonex.offleash.core.parse.asObj
import dev.calnonex.offleash.core.parse.findAll
import dev.calnonex.offleash.core.parse.findFirst
import dev.calnonex.offleash.core.parse.largestThumbnailUrl
import dev.calnonex.offleash.core.parse.obj
import dev.calnonex.offleash.core.parse.str
import dev.calnonex.offleash.core.parse.textOf
import dev.calnonex.offleash.core.playback.QualityPreference
import dev.calnonex.offleash.core.playback.StreamResolver

import java.io.IOException
import java.net.URLEncoder
import java.security.NoSuchAlgorithmException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * browseAttemptLog, when present, receives one-line diagnostics from the OAuth paths, and anything
 * it throws is swallowed. visitorDataProvider supplies a visitor id for the OAuth paths and for
 * anonymous player calls, and a failure in it counts the same as a null result.
 */
class YoutubeiClient(
    private val transport: HttpTransport,
    private val browseAttemptLog: ((String) -> Unit)? = null,
    private val visitorDataProvider: (() -> String?)? = null,
) {

    @Volatile
    private var browseWinner: BrowseConfig? = null

    /**
     * Set only by refreshAnonymousVisitorData, and only to a non-blank value. Nothing resets it to
     * null, so once filled it keeps its value until a later refresh replaces it.
     */
    @Volatile
    private var cachedAnonymousVisitorData: String? = null
    private val visitorCacheLock = Any()

    /**
     * Serialises writes to browseWinner. When several threads succeed, the last writer's
     * configuration is the one that stays.
     */
    private val browseWinnerLock = Any()

    /**
     * Returns plain sections from the home browse id, signed when a session is given. homeFeed
     * fetches the same id but parses it with parseHome instead.
     */
    fun home(auth: AuthSession? = null): List<Section> =
        browseSections(
            browseId = "FEmusic_home",
            params = null,
            auth = auth,
        )

    /**
     * A chip replaces both the browse id and the params. With no chip, the request goes to the
     * home id without params.
     */
    fun homeFeed(
        auth: AuthSession? = null,
        chip: HomeChip? = null,
    ): HomeFeed {
        // Passing auth both to browseBody and to postJson adds the session's visitor data to the
        // context and signs the request with the session headers.
        val root = postJson(
            path = "browse",
            context = YoutubeiContexts.WEB_REMIX,
            body = browseBody(browseId = chip?.browseId ?: "FEmusic_home", params = chip?.params, auth = auth),
            auth = auth,
        )
        return YoutubeiParsers.parseHome(root)
    }

    /**
     * Always anonymous, because no session is passed to browseSections.
     */
    fun charts(): List<Section> =
        browseSections("FEmusic_charts", params = null, auth = null)

    /**
     * Anonymous browse of the fixed moods-and-genres id. The categories it returns feed
     * moodPlaylists.
     */
    fun moods(): List<MoodCategory> {
        val root = postJson(
            path = "browse",
            context = YoutubeiContexts.WEB_REMIX,
            body = browseBody(browseId = "FEmusic_moods_and_genres"),
            auth = null,
        )
        return YoutubeiParsers.parseMoods(root)
    }

    /**
     * Uses the category's own browse id and params unchanged, so the category must come from a
     * moods() result or match its shape.
     */
    fun moodPlaylists(category: MoodCategory): List<Section> =
        browseSections(category.browseId, category.params, auth = null)

    /**
     * Anonymous search. A filter whose params are null sends the query without a "params" field.
     */
    fun search(
        query: String,
        filter: SearchFilter = SearchFilters.ALL,
    ): SearchResults {
        // The context is built without contextJsonWithVisitor, and postJson gets no session, so no
        // visitor data or auth headers are added here.
        val body = buildJsonObject {
            put("context", YoutubeiContexts.WEB_REMIX.toJson())
            put("query", query)
            filter.params?.let { put("params", it) }
        }
        val root = postJson("search", YoutubeiContexts.WEB_REMIX, body)
        val parsed = YoutubeiParsers.parseSearch(root)
        // Always surface the "All" chip first; when YouTube returns no chip row at all, fall back
        // to the full known set.
        val chips = if (parsed.filters.isEmpty()) {
            SearchFilters.ALL_FILTERS
        } else {
            // Chips are matched by label. Example: a server row [All, Songs, Videos] becomes
            // [SearchFilters.ALL, Songs, Videos], with the local ALL replacing the server's own
            // chip. A row holding only "All" therefore yields [ALL], not ALL_FILTERS.
            listOf(SearchFilters.ALL) + parsed.filters.filter { it.label != SearchFilters.ALL.label }
        }
        // The continuation comes from the parser unchanged and is the token that
        // searchContinuation expects.
        return SearchResults(sections = parsed.sections, filters = chips, continuation = parsed.continuation)
    }

    /**
     * Sends only the continuation token and a context, with no browse id. The session's visitor
     * data joins the context when a session is given.
     */
    fun playlistContinuation(continuation: String, auth: AuthSession? = null): TrackContinuation {
        val body = buildJsonObject {
            put("context", contextJsonWithVisitor(YoutubeiContexts.WEB_REMIX.toJson(), auth))
            put("continuation", continuation)
        }
        val root = postJson("browse", YoutubeiContexts.WEB_REMIX, body, auth)
        return YoutubeiParsers.parsePlaylistContinuation(root)
    }

    /**
     * Applies the same chip rule as search. If the continuation response has no chip row,
     * ALL_FILTERS is returned again.
     */
    fun searchContinuation(continuation: String): SearchResults {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.WEB_REMIX.toJson())
            put("continuation", continuation)
        }
        val root = postJson("search", YoutubeiContexts.WEB_REMIX, body)
        val parsed = YoutubeiParsers.parseSearch(root)
        // This is the same branch as in search, so a label-based change there has to be repeated
        // here.
        val chips = if (parsed.filters.isEmpty()) {
            SearchFilters.ALL_FILTERS
        } else {
            listOf(SearchFilters.ALL) + parsed.filters.filter { it.label != SearchFilters.ALL.label }
        }
        return SearchResults(sections = parsed.sections, filters = chips, continuation = parsed.continuation)
    }

    /**
     * Anonymous. The browse id is also passed to the parser along with the response.
     */
    fun album(browseId: String): AlbumPage {
        val root = postJson(
            path = "browse",
            context = YoutubeiContexts.WEB_REMIX,
            body = browseBody(browseId = browseId),
        )
        // parseAlbum receives the requested id, so the page is tied to what was asked for even if
        // the response omits it.
        return YoutubeiParsers.parseAlbum(root, browseId)
    }

    /**
     * Anonymous browse. Unlike album and playlist, the id is not passed to the parser.
     */
    fun artist(browseId: String): ArtistPage {
        val root = postJson(
            path = "browse",
            context = YoutubeiContexts.WEB_REMIX,
            body = browseBody(browseId = browseId),
        )
        return YoutubeiParsers.parseArtist(root)
    }

    /**
     * Signed when auth is given. browseId and optional params go straight into the browse body.
     */
    fun playlist(
        browseId: String,
        params: String? = null,
        auth: AuthSession? = null,
    ): PlaylistPage {
        val root = postJson(
            path = "browse",
            context = YoutubeiContexts.WEB_REMIX,
            body = browseBody(browseId = browseId, params = params, auth = auth),
            auth = auth,
        )
        return YoutubeiParsers.parsePlaylist(root, browseId)
    }

    /**
     * Fixed browse id "VLLM", fetched through the session-signed playlist path.
     */
    fun likedSongs(auth: AuthSession): PlaylistPage = playlist("VLLM", auth = auth)

    /**
     * Flattens every section in order and keeps only playlist items. Items of any other type are
     * dropped without notice.
     */
    fun libraryPlaylists(auth: AuthSession): List<PlaylistSummary> =
        browseSections("FEmusic_liked_playlists", params = null, auth = auth)
            .flatMap { it.items }
            .filterIsInstance<FeedItem.OfPlaylist>()
            .map { it.playlist }

    /**
     * Asks the "next" endpoint for a queue whose playlist id is "RDAMVM" followed by the video id.
     * Example: videoId "abc" sends playlistId "RDAMVMabc".
     */
    fun related(videoId: String): List<Track> {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.WEB_REMIX.toJson())
            put("videoId", videoId)
            put("playlistId", "RDAMVM$videoId")
            put("isAudioOnly", true)
        }
        val root = postJson("next", YoutubeiContexts.WEB_REMIX, body)
        // The seed track is removed by videoId, so every copy of it in the queue is dropped.
        return YoutubeiParsers.parseNextTracks(root)
            .filter { it.videoId != videoId }
    }

    /**
     * Anonymous player request for the given context. Contexts that need a visitor id get one
     * attached, plus one retry with a fresh id after an auth refusal.
     */
    fun streamInfo(
        videoId: String,
        context: YoutubeiContext = YoutubeiContexts.IOS,
        quality: QualityPreference = QualityPreference.HIGH,
    ): StreamInfo {
        val body = buildJsonObject {
            put("context", context.toJson())
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
        }
        // A context without needsVisitorId makes a single attempt with no visitor header, and
        // every error propagates.
        if (!context.needsVisitorId) {
            val raw = postRaw("player", context, body)
            return StreamResolver.resolve(raw, quality)
        }

        // May be null when the provider, the cache and the network all give nothing. The request
        // is then sent without the visitor header.
        var visitorData = anonymousVisitorData()
        var refreshed = false
        // The loop runs at most twice. Trace: the first attempt raises a PlayerRefused that
        // isAuthRefusal accepts, so refreshed becomes true and a new id is fetched. If the second
        // attempt is refused too, the refusal is rethrown. Exceptions other than PlayerRefused are
        // not caught and leave at once.
        while (true) {
            val headers = visitorData?.let { mapOf("X-Goog-Visitor-Id" to it) } ?: emptyMap()
            try {
                val raw = postRaw("player", context, body, extraHeaders = headers)
                return StreamResolver.resolve(raw, quality)
            } catch (refused: PlayerRefused) {
                // A refusal that isAuthRefusal does not accept is rethrown on the first attempt,
                // without any refresh.
                if (refreshed || !isAuthRefusal(refused)) {
                    throw refused
                }
                refreshed = true
                // If the refresh gives null, the retry goes without a visitor header, while the
                // cache keeps its earlier value.
                visitorData = refreshAnonymousVisitorData()
            }
        }
    }

    /**
     * Priority order is provider, then cache, then a network fetch. A blank or failing provider
     * value falls through to the cache.
     */
    private fun anonymousVisitorData(): String? {
        val provided = visitorDataProvider?.let { runCatching { it() }.getOrNull() }
        if (!provided.isNullOrBlank()) return provided
        // The network is contacted here only when the cache is empty. Once filled, the cached id
        // is reused until streamInfo refreshes it after a refusal.
        return cachedAnonymousVisitorData ?: refreshAnonymousVisitorData()
    }

    /**
     * Every error from fetchVisitorData is swallowed. A null or blank result leaves the cache
     * untouched and returns null.
     */
    private fun refreshAnonymousVisitorData(): String? {
        val fresh = runCatching { fetchVisitorData() }.getOrNull()
        if (!fresh.isNullOrBlank()) {
            synchronized(visitorCacheLock) { cachedAnonymousVisitorData = fresh }
            return fresh
        }
        return null
    }

    /**
     * Session-signed WEB_REMIX player call with no retry. postRaw adds the session's visitor data
     * to the context.
     */
    fun streamInfoAuthed(
        videoId: String,
        auth: AuthSession,
        quality: QualityPreference = QualityPreference.HIGH,
    ): StreamInfo {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.WEB_REMIX.toJson())
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
        }
        val raw = postRaw("player", YoutubeiContexts.WEB_REMIX, body, auth = auth)
        return StreamResolver.resolve(raw, quality)
    }

    /**
     * The flag picks the endpoint path. The response is parsed only so that an error status or
     * error object throws, and is then discarded.
     */
    fun setLike(videoId: String, auth: AuthSession, liked: Boolean) {
        val body = buildJsonObject {
            put("context", contextJsonWithVisitor(YoutubeiContexts.WEB_REMIX.toJson(), auth))
            putJsonObject("target") { put("videoId", videoId) }
        }
        // Removing a like uses "like/removelike". Nothing here sends a dislike.
        val action = if (liked) "like/like" else "like/removelike"
        postJson(action, YoutubeiContexts.WEB_REMIX, body, auth)
    }

    /**
     * Reads the like state from a signed player response. The top-level "likeStatus" wins over
     * "videoDetails.likeStatus", and a missing or unrecognised value gives null.
     */
    fun likeStatus(videoId: String, auth: AuthSession): LikeStatus? {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.WEB_REMIX.toJson())
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
        }
        val root = postJson("player", YoutubeiContexts.WEB_REMIX, body, auth)
        val raw = root.str("likeStatus") ?: root.obj("videoDetails")?.str("likeStatus")
        return when (raw) {
            "LIKE" -> LikeStatus.LIKED
            "DISLIKE" -> LikeStatus.DISLIKED
            "INDIFFERENT" -> LikeStatus.INDIFFERENT
            else -> null
        }
    }

    /**
     * Runs two requests. "next" supplies the Lyrics tab's browse id, and browsing that id returns
     * a description shelf whose text becomes untimed lines.
     */
    fun lyrics(videoId: String, auth: AuthSession? = null): LyricsResult {
        return try {
            val nextBody = buildJsonObject {
                put("context", contextJsonWithVisitor(YoutubeiContexts.WEB_REMIX.toJson(), auth))
                put("videoId", videoId)
            }
            val nextRoot = postJson("next", YoutubeiContexts.WEB_REMIX, nextBody, auth)
            // With no Lyrics tab, the method returns without making the second request.
            val browseId = lyricsBrowseId(nextRoot)
                ?: return LyricsResult.Unavailable(NO_LYRICS_REASON)

            val browseRoot = postJson(
                path = "browse",
                context = YoutubeiContexts.WEB_REMIX,
                body = browseBody(browseId = browseId, auth = auth),
                auth = auth,
            )
            // Takes the first description shelf anywhere in the response tree.
            val shelf = findFirst(browseRoot, "musicDescriptionShelfRenderer").asObj()
            // A missing description or blank text is reported as "no lyrics", not as a failure.
            val text = shelf?.obj("description")?.textOf()?.takeIf { it.isNotBlank() }
                ?: return LyricsResult.Unavailable(NO_LYRICS_REASON)
            // Keeps interior blank lines and trims leading and trailing ones. Example: "\n
            // \nA\n\nB\n" splits to ["", "  ", "A", "", "B", ""] and ends as [A, "", B].
            // trimEnd('\r') removes any carriage return left after the split.
            val lines = text.lines()
                .map { it.trimEnd('\r') }
                .dropWhile { it.isBlank() }
                .dropLastWhile { it.isBlank() }
                .map { LyricsLine(text = it) }
            if (lines.isEmpty()) {
                LyricsResult.Unavailable(NO_LYRICS_REASON)
            } else {
                LyricsResult.Found(lines = lines, source = "YouTube Music")
            }
        } catch (_: OffleashException) {
            LyricsResult.Unavailable("Lyrics are unavailable for this track.")
        } catch (_: Exception) {
            LyricsResult.Unavailable("Lyrics are unavailable for this track.")
        }
    }

    /**
     * Looks up time-synced lyrics from the public LRCLIB service by title, artist and optional
     * duration. It returns null on a transport error, a non-200 status, a body that is not a JSON
     * object, missing or blank "syncedLyrics", or no usable timestamps.
     */
    fun syncedLyrics(
        title: String,
        artist: String,
        durationSeconds: Int?,
    ): List<LyricsLine>? {
        val query = buildString {
            append("track_name=").append(urlEncode(title))
            append("&artist_name=").append(urlEncode(artist))
            // Example: title "A B", artist "C&D", duration 200 gives
            // "track_name=A+B&artist_name=C%26D&duration=200". Without a duration, that parameter
            // is left out.
            if (durationSeconds != null) append("&duration=").append(durationSeconds)
        }
        val response = try {
            // No headers are sent. Anything the transport throws is turned into a null result.
            transport.get("$LRCLIB_GET_URL?$query", emptyMap())
        } catch (_: Exception) {
            return null
        }
        if (response.status != 200) return null
        // runCatching covers both invalid JSON and a non-object root. Either one gives null.
        val root = runCatching { Json.parseToJsonElement(response.body).asObj() }.getOrNull() ?: return null
        val synced = root.str("syncedLyrics")?.takeIf { it.isNotBlank() } ?: return null
        // An LRC body with no parsable timestamps becomes null rather than an empty list, so
        // callers have a single "no synced lyrics" value.
        return parseLrc(synced).takeIf { it.isNotEmpty() }
    }

    /** The "Lyrics" tab's browse id, or null when YouTube offers none for the track. */
    private fun lyricsBrowseId(nextRoot: JsonObject): String? {
        // Scans every tabRenderer in tree order. The title must equal "Lyrics" exactly after
        // trimming, and the comparison is case-sensitive.
        for (tabElement in findAll(nextRoot, "tabRenderer")) {
            val tab = tabElement.asObj() ?: continue
            if (tab.str("title")?.trim() == "Lyrics") {
                // The first matching tab decides the result. If it has neither endpoint form, null
                // is returned without looking at later tabs.
                return tab.obj("endpoint")?.obj("browseEndpoint")?.str("browseId")
                    ?: tab.obj("navigationEndpoint")?.obj("browseEndpoint")?.str("browseId")
            }
        }
        return null
    }

    /**
     * Form-encodes the value as UTF-8, so a space becomes '+' and '&' becomes "%26".
     */
    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Parse an LRC body into timed lines. Honors a global `[offset:NN]` tag (subtracted from every
     * timestamp, so a positive offset shows the lines earlier). Lines a timestamp can't be attached
     * to are dropped.
     */
    private fun parseLrc(syncedLyrics: String): List<LyricsLine> {
        // Only the first offset tag counts, read as signed milliseconds. Example: "[offset:+250]"
        // gives 250. A value too large for a Long gives 0.
        val offsetMs = LRC_OFFSET_REGEX.find(syncedLyrics)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val out = mutableListOf<LyricsLine>()
        // Lines without a timestamp are skipped. That covers metadata tags such as the offset tag
        // itself, because the timestamp pattern needs digits before the colon.
        for (rawLine in syncedLyrics.lines()) {
            // A line can carry several stamps, and each one produces its own entry with the same
            // text. Example: "[00:12.00][01:30.00]Chorus" gives entries at 12000 and 90000 ms.
            val stamps = LRC_TIMESTAMP_REGEX.findAll(rawLine).toList()
            if (stamps.isEmpty()) continue
            // All stamps are removed before trimming, so a line that is only a stamp yields an
            // entry with empty text.
            val text = LRC_TIMESTAMP_REGEX.replace(rawLine, "").trim()
            for (stamp in stamps) {
                // The pattern guarantees digits, so toLongOrNull fails only when the value is too
                // long for a Long, and then only this stamp is skipped.
                val minutes = stamp.groupValues[1].toLongOrNull() ?: continue
                val seconds = stamp.groupValues[2].toLongOrNull() ?: continue
                // The fraction is hundredths of a second ([ss.xx]) or milliseconds ([ss.xxx]); take the
                // first three digits and right-pad so ".5" reads as 500 ms, not 5 ms.
                val frac = stamp.groupValues[3]
                // Examples: ".5" gives 500, ".34" gives 340, ".1234" gives 123, and no fraction
                // gives 0.
                val fracMs = if (frac.isEmpty()) 0L else frac.take(3).padEnd(3, '0').toLong()
                // Example: [01:02.34] with no offset gives ((1*60)+2)*1000+340 = 62340 ms.
                val startMs = try {
                    // minutes*60, plus seconds, times 1000, plus fraction, minus offset. Any
                    // overflow drops just this timestamp instead of wrapping to a wrong time.
                    Math.subtractExact(
                        Math.addExact(
                            Math.multiplyExact(Math.addExact(Math.multiplyExact(minutes, 60L), seconds), 1_000L),
                            fracMs,
                        ),
                        offsetMs,
                    )
                } catch (_: ArithmeticException) {
                    continue
                }
                // A positive offset can push early lines below zero. They are clamped to 0.
                // Example: offset +500 on [00:00.20] gives -300, stored as 0.
                out.add(LyricsLine(text = text, startMs = maxOf(startMs, 0L)))
            }
        }
        // Entries keep the order of the file, with stamps in the order they appear on each line.
        // They are not sorted by time.
        return out
    }

    /**
     * Reads the account switcher with session headers scoped to its origin. It returns Rejected on
     * 401 or 403, Failed on a transport error, any other status, bad JSON or an unreadable shape,
     * and Found otherwise, possibly with no identities. Only the auth.headers call is outside
     * every try block, so anything it throws propagates.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun accountIdentities(auth: AuthSession): IdentityLookup {
        val url = ACCOUNT_SWITCHER_URL
        // On duplicate keys the right-hand map wins, so these User-Agent and Accept values replace
        // any the session headers set.
        val headers = auth.headers(nowEpochSeconds(), ACCOUNT_SWITCHER_ORIGIN) + mapOf(
            "User-Agent" to YoutubeiContexts.WEB_REMIX.userAgent,
            "Accept" to "application/json",
        )
        val response = try {
            transport.get(url, headers)
        } catch (e: Exception) {
            return IdentityLookup.Failed("transport: ${e.javaClass.simpleName}")
        }
        // Each status other than 200, 401 and 403 is reported as Failed with its number, and the
        // body is not read.
        when (response.status) {
            401, 403 -> return IdentityLookup.Rejected(response.status)
            200 -> Unit
            else -> return IdentityLookup.Failed("HTTP ${response.status}")
        }
        // The prefix is stripped before parsing. The Throwable branch turns errors as well as
        // exceptions into Failed.
        val root = try {
            Json.parseToJsonElement(stripXssiPrefix(response.body))
        } catch (e: Exception) {
            return IdentityLookup.Failed("account response was not valid JSON (${e.javaClass.simpleName})")
        } catch (t: Throwable) {
            return IdentityLookup.Failed("account response was not valid JSON (${t.javaClass.simpleName})")
        }
        return try {
            val identities = parseSwitcherIdentities(root)
            // Found may hold an empty list. validateSession treats an empty list as needing
            // sign-in.
            IdentityLookup.Found(identities, shapeSummary = switcherShapeSummary(root))
        } catch (t: Throwable) {
            IdentityLookup.Failed(
                "account response couldn't be read (${t.javaClass.simpleName}) — shape: ${switcherShapeSummary(root)}",
            )
        }
    }

    /**
     * Builds a diagnostic string: the top-level keys and how many section and item renderers occur
     * anywhere in the tree. Any failure is reported inside the string rather than thrown.
     */
    private fun switcherShapeSummary(root: JsonElement): String = try {
        val topKeys = root.asObj()?.keys?.joinToString(", ") ?: "not an object"
        val sections = findAll(root, "accountSectionListRenderer").size
        val items = findAll(root, "accountItem").size
        "top-level keys [$topKeys], $sections account section(s), $items identity item(s)"
    } catch (t: Throwable) {
        "unavailable (${t.javaClass.simpleName})"
    }

    /**
     * Builds one identity per named account item, section by section. The email comes from the
     * section header, or else from the item-section header title. authUser comes from an
     * "authuser=" query parameter in a sign-in URL, or else from the section's index. Example:
     * "...?authuser=2" gives 2, and an item in the second section without such a URL gives 1.
     */
    private fun parseSwitcherIdentities(root: JsonElement): List<AccountIdentity> {
        val identities = mutableListOf<AccountIdentity>()

        val sections = findAll(root, "accountSectionListRenderer")
        // The index counts every section found, including ones skipped for not being objects, so
        // fallback authUser values can have gaps.
        sections.forEachIndexed { sectionIndex, sectionEl ->
            val section = sectionEl.asObj() ?: return@forEachIndexed
            val sectionEmail = section.obj("header")
                ?.obj("googleAccountHeaderRenderer")
                ?.get("email")
                .textOf()
                ?: findFirst(section, "accountItemSectionHeaderRenderer")
                    .asObj()
                    ?.get("title")
                    .textOf()

            findAll(section, "accountItem").forEach { itemEl ->
                val item = itemEl.asObj() ?: return@forEach
                // Items without account-name text are skipped entirely.
                val name = item["accountName"].textOf() ?: return@forEach
                val avatarUrl = item.obj("accountPhoto")?.arr("thumbnails")?.largestThumbnailUrl()
                // A missing or non-boolean value counts as not selected.
                val isSelected = (item["isSelected"] as? JsonPrimitive)?.booleanOrNull == true

                // Both values accumulate across the item's tokens. For pageId the last token that
                // has one wins. For authUser a later URL without a parsable parameter keeps the
                // earlier value.
                var pageId: String? = null
                var authUser: Int? = null
                item.obj("serviceEndpoint")
                    ?.obj("selectActiveIdentityEndpoint")
                    ?.arr("supportedTokens")
                    ?.forEach { tokenEl ->
                        val token = tokenEl.asObj() ?: return@forEach
                        token.obj("pageIdToken")?.str("pageId")?.let { pageId = it }
                        token.obj("accountSigninToken")?.str("signinUrl")?.let { url ->
                            authUser = AUTHUSER_PARAM_REGEX.find(url)?.groupValues?.get(1)?.toIntOrNull()
                                ?: authUser
                        }
                    }

                identities += AccountIdentity(
                    name = name,
                    email = sectionEmail,
                    avatarUrl = avatarUrl,
                    authUser = authUser ?: sectionIndex,
                    pageId = pageId,
                    isSelected = isSelected,
                )
            }
        }

        // A non-empty list always ends with at least one selected entry. When the server marks
        // none, the first identity is marked.
        if (identities.isNotEmpty() && identities.none { it.isSelected }) {
            identities[0] = identities[0].copy(isSelected = true)
        }
        return identities
    }

    /**
     * Asks the visitor_id endpoint as ANDROID_MUSIC first and then as WEB_REMIX, anonymously and
     * without a visitor header. Any error moves on to the next context, and the first non-blank
     * responseContext.visitorData is returned, or null if both fail.
     */
    fun fetchVisitorData(): String? {
        for (context in listOf(YoutubeiContexts.ANDROID_MUSIC, YoutubeiContexts.WEB_REMIX)) {
            val root = runCatching {
                val body = buildJsonObject { put("context", context.toJson()) }
                postJson("visitor_id", context, body)
            }.getOrNull() ?: continue
            val visitor = root.obj("responseContext")?.str("visitorData")
            if (!visitor.isNullOrBlank()) return visitor
        }
        return null
    }

    /**
     * Maps a lookup to session health: an empty Found or a Rejected needs sign-in, and Failed
     * means the service was unreachable, with the failure detail attached.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun validateSession(auth: AuthSession): SessionValidation =
        when (val lookup = accountIdentities(auth)) {
            is IdentityLookup.Found ->
                if (lookup.identities.isEmpty()) {
                    SessionValidation.NeedsSignIn
                } else {
                    SessionValidation.Healthy(lookup.identities)
                }
            is IdentityLookup.Rejected -> SessionValidation.NeedsSignIn
            is IdentityLookup.Failed -> SessionValidation.Unreachable(lookup.detail)
        }

    /**
     * Reads the OpenID Connect userinfo endpoint with the bearer token. It returns Rejected on 401
     * or 403, Failed on a transport error, any other status or a bad body, and otherwise Found
     * with at most one identity.
     */
    fun oauthIdentity(bearerToken: String): IdentityLookup {
        val response = try {
            transport.get(
                url = "https://openidconnect.googleapis.com/v1/userinfo",
                headers = mapOf(
                    "Authorization" to "Bearer $bearerToken",
                    "Accept" to "application/json",
                ),
            )
        } catch (e: Exception) {
            return IdentityLookup.Failed("transport: ${e.javaClass.simpleName}")
        }
        when (response.status) {
            401, 403 -> return IdentityLookup.Rejected(response.status)
            200 -> Unit
            else -> return IdentityLookup.Failed("HTTP ${response.status}")
        }
        // runCatching also catches errors. The return inside getOrElse leaves oauthIdentity itself
        // with Failed.
        val root = runCatching {
            Json.parseToJsonElement(stripXssiPrefix(response.body)).asObj()
        }.getOrElse { e ->
            return IdentityLookup.Failed("userinfo response was not valid JSON (${e.javaClass.simpleName})")
        }
        if (root == null) return IdentityLookup.Failed("userinfo response was not a JSON object")

        val name = root.str("name")
        val email = root.str("email")
        // With neither a name nor an email there is nothing to show, so Found carries an empty
        // list, which validation-style callers can read as "not signed in".
        if (name.isNullOrBlank() && email.isNullOrBlank()) {
            return IdentityLookup.Found(emptyList(), shapeSummary = userinfoShapeSummary(root))
        }
        // The single identity always has authUser 0, no pageId and isSelected true. A missing name
        // becomes "" when an email exists.
        return IdentityLookup.Found(
            identities = listOf(
                AccountIdentity(
                    name = name.orEmpty(),
                    email = email,
                    avatarUrl = root.str("picture"),
                    authUser = 0,
                    pageId = null,
                    isSelected = true,
                ),
            ),
            shapeSummary = userinfoShapeSummary(root),
        )
    }

    private fun userinfoShapeSummary(root: JsonObject): String =
        "userinfo keys [" + root.keys.joinToString(", ") + "]"

    /** Identities derived from the parsed `account/account_menu` response. */
    fun accountIdentitiesOAuth(bearerToken: String): IdentityLookup {
        // Visitor data comes only from the provider, never from the anonymous cache or the
        // network. A context that already contains visitorData keeps its own value.
        val visitorData = currentVisitorData()
        // This is a single attempt with no cascade. config serves only to label the log lines.
        val config = BrowseConfig(YoutubeiContexts.WEB_REMIX, null)
        val body = buildJsonObject {
            val base = YoutubeiContexts.WEB_REMIX.toJson()
            put(
                "context",
                if (visitorData != null && !base.containsKey("visitorData")) {
                    JsonObject(base + ("visitorData" to JsonPrimitive(visitorData)))
                } else {
                    base
                },
            )
        }
        val root = try {
            postJsonOAuth(
                path = "account/account_menu",
                context = YoutubeiContexts.WEB_REMIX,
                body = body,
                bearerToken = bearerToken,
                visitorData = visitorData,
            )
        } catch (e: ContextRejected) {
            logBrowseAttempt(
                surface = "account_menu",
                config = config,
                outcome = "refused http=${e.httpStatus ?: "?"} status=${e.serverStatus ?: "?"} reason=${e.serverReason ?: "?"}",
            )
            // A refusal without an HTTP status, such as an error object in a 200 body, is reported
            // as -1 and becomes Failed.
            val status = e.httpStatus ?: -1
            return when (status) {
                401, 403 -> IdentityLookup.Rejected(status)
                else -> IdentityLookup.Failed("account menu refused (HTTP $status)")
            }
        } catch (e: NetworkFailure) {
            logBrowseAttempt(
                surface = "account_menu",
                config = config,
                outcome = "failed ${e.javaClass.simpleName}",
            )
            return IdentityLookup.Failed("account menu unreachable")
        } catch (e: OffleashException) {
            logBrowseAttempt(
                surface = "account_menu",
                config = config,
                outcome = "failed ${e.javaClass.simpleName}",
            )
            return IdentityLookup.Failed("account menu failed (${e.javaClass.simpleName})")
        }
        // Parsing errors, including Throwables, become Failed. Every outcome, successful or not,
        // is logged once.
        return try {
            val identities = parseSwitcherIdentities(root)
            val shapeSummary = switcherShapeSummary(root)
            logBrowseAttempt(
                surface = "account_menu",
                config = config,
                outcome = "ok identities=${identities.size} brand=${if (identities.any { it.pageId != null }) "yes" else "no"}",
            )
            IdentityLookup.Found(identities, shapeSummary = shapeSummary)
        } catch (t: Throwable) {
            logBrowseAttempt(
                surface = "account_menu",
                config = config,
                outcome = "failed ${t.javaClass.simpleName}",
            )
            IdentityLookup.Failed("account menu unreadable (${t.javaClass.simpleName})")
        }
    }

    /**
     * Fetches the home feed, or a chip's feed, through the OAuth cascade. The request body and
     * headers are rebuilt for every configuration tried.
     */
    fun homeFeedOAuth(
        bearerToken: String,
        chip: HomeChip? = null,
        delegation: BrowseDelegation? = null,
    ): HomeFeed {
        val browseId = chip?.browseId ?: "FEmusic_home"
        // The lambda runs once per configuration tried. visitorData is the provider value read
        // once at the start of browseOAuth.
        val root = browseOAuth(surface = browseId, bearerToken = bearerToken, delegation = delegation) { config, visitorData ->
            postJsonOAuth(
                path = "browse",
                context = config.context,
                body = browseBodyFor(config, browseId, chip?.params, visitorData),
                bearerToken = bearerToken,
                delegation = config.delegation,
                visitorData = shapeVisitorData(config, visitorData),
                apiFormatHeaders = config.shape == AuthShape.VISITOR_API,
            )
        }
        return YoutubeiParsers.parseHome(root)
    }

    /**
     * Flattens the liked-playlists sections from the OAuth cascade and keeps only playlist items.
     */
    fun libraryPlaylistsOAuth(
        bearerToken: String,
        delegation: BrowseDelegation? = null,
    ): List<PlaylistSummary> =
        browseSectionsOAuth("FEmusic_liked_playlists", bearerToken, params = null, delegation = delegation)
            .flatMap { it.items }
            .filterIsInstance<FeedItem.OfPlaylist>()
            .map { it.playlist }

    /**
     * Uses the fixed browse id "VLLM" through playlistOAuth.
     */
    fun likedSongsOAuth(
        bearerToken: String,
        delegation: BrowseDelegation? = null,
    ): PlaylistPage = playlistOAuth(bearerToken, "VLLM", delegation = delegation)

    /**
     * "continuation" labels the log lines only. Every token shares that surface name.
     */
    fun playlistContinuationOAuth(
        bearerToken: String,
        continuation: String,
        delegation: BrowseDelegation? = null,
    ): TrackContinuation {
        val root = browseOAuth(surface = "continuation", bearerToken = bearerToken, delegation = delegation) { config, visitorData ->
            val body = buildJsonObject {
                // Unlike browseBodyFor, the body here holds only the context and the token, with
                // no browse id.
                put("context", contextWithVisitor(config, visitorData))
                put("continuation", continuation)
            }
            postJsonOAuth(
                path = "browse",
                context = config.context,
                body = body,
                bearerToken = bearerToken,
                delegation = config.delegation,
                visitorData = shapeVisitorData(config, visitorData),
                apiFormatHeaders = config.shape == AuthShape.VISITOR_API,
            )
        }
        return YoutubeiParsers.parsePlaylistContinuation(root)
    }

    /**
     * Fetches a playlist page through the OAuth cascade. The requested browse id is also passed to
     * the parser.
     */
    fun playlistOAuth(
        bearerToken: String,
        browseId: String,
        params: String? = null,
        delegation: BrowseDelegation? = null,
    ): PlaylistPage {
        val root = browseOAuth(surface = browseId, bearerToken = bearerToken, delegation = delegation) { config, visitorData ->
            postJsonOAuth(
                path = "browse",
                context = config.context,
                body = browseBodyFor(config, browseId, params, visitorData),
                bearerToken = bearerToken,
                delegation = config.delegation,
                visitorData = shapeVisitorData(config, visitorData),
                apiFormatHeaders = config.shape == AuthShape.VISITOR_API,
            )
        }
        return YoutubeiParsers.parsePlaylist(root, browseId)
    }

    /**
     * Single ANDROID_MUSIC player call with the bearer token: no cascade, no delegation, no
     * visitor data and no retry.
     */
    fun streamInfoOAuth(
        videoId: String,
        bearerToken: String,
        quality: QualityPreference = QualityPreference.HIGH,
    ): StreamInfo {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.ANDROID_MUSIC.toJson())
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
        }
        val raw = postRawOAuth("player", YoutubeiContexts.ANDROID_MUSIC, body, bearerToken)
        return StreamResolver.resolve(raw, quality)
    }

    /**
     * Unlike setLike, this uses the ANDROID_MUSIC context and sends no visitor data.
     */
    fun setLikeOAuth(videoId: String, bearerToken: String, liked: Boolean) {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.ANDROID_MUSIC.toJson())
            putJsonObject("target") { put("videoId", videoId) }
        }
        val action = if (liked) "like/like" else "like/removelike"
        postJsonOAuth(action, YoutubeiContexts.ANDROID_MUSIC, body, bearerToken)
    }

    /**
     * Same decoding as likeStatus, but through a bearer-token ANDROID_MUSIC player call.
     */
    fun likeStatusOAuth(videoId: String, bearerToken: String): LikeStatus? {
        val body = buildJsonObject {
            put("context", YoutubeiContexts.ANDROID_MUSIC.toJson())
            put("videoId", videoId)
            put("contentCheckOk", true)
            put("racyCheckOk", true)
        }
        val root = postJsonOAuth("player", YoutubeiContexts.ANDROID_MUSIC, body, bearerToken)
        val raw = root.str("likeStatus") ?: root.obj("videoDetails")?.str("likeStatus")
        return when (raw) {
            "LIKE" -> LikeStatus.LIKED
            "DISLIKE" -> LikeStatus.DISLIKED
            "INDIFFERENT" -> LikeStatus.INDIFFERENT
            else -> null
        }
    }

    /**
     * Shared by the OAuth section surfaces. The browse id also serves as the surface name in the
     * logs.
     */
    private fun browseSectionsOAuth(
        browseId: String,
        bearerToken: String,
        params: String? = null,
        delegation: BrowseDelegation? = null,
    ): List<Section> {
        val root = browseOAuth(surface = browseId, bearerToken = bearerToken, delegation = delegation) { config, visitorData ->
            postJsonOAuth(
                path = "browse",
                context = config.context,
                body = browseBodyFor(config, browseId, params, visitorData),
                bearerToken = bearerToken,
                delegation = config.delegation,
                visitorData = shapeVisitorData(config, visitorData),
                apiFormatHeaders = config.shape == AuthShape.VISITOR_API,
            )
        }
        return YoutubeiParsers.parseSections(root)
    }

    /**
     * Configuration counts after distinct(): with visitor data and a delegation, 12; with visitor
     * data only, 6, because the plain null-delegation rungs collapse; with a delegation only, 4;
     * with neither, 2. Data-class equality covers context, delegation and shape.
     */
    private fun orderedBrowseConfigs(
        delegation: BrowseDelegation?,
        visitorData: String?,
    ): List<BrowseConfig> {
        val cascade = buildList {
            if (visitorData != null) {
                add(BrowseConfig(YoutubeiContexts.WEB_REMIX, delegation, shape = AuthShape.VISITOR))
                add(BrowseConfig(YoutubeiContexts.ANDROID_MUSIC, delegation, shape = AuthShape.VISITOR))
                add(BrowseConfig(YoutubeiContexts.WEB_REMIX, delegation, shape = AuthShape.VISITOR_API))
                add(BrowseConfig(YoutubeiContexts.ANDROID_MUSIC, delegation, shape = AuthShape.VISITOR_API))
                // The null-delegation visitor variants are added only when a delegation exists.
                // Without one they would repeat the four above.
                if (delegation != null) {
                    add(BrowseConfig(YoutubeiContexts.WEB_REMIX, delegation = null, shape = AuthShape.VISITOR))
                    add(BrowseConfig(YoutubeiContexts.ANDROID_MUSIC, delegation = null, shape = AuthShape.VISITOR))
                    add(BrowseConfig(YoutubeiContexts.WEB_REMIX, delegation = null, shape = AuthShape.VISITOR_API))
                    add(BrowseConfig(YoutubeiContexts.ANDROID_MUSIC, delegation = null, shape = AuthShape.VISITOR_API))
                }
            }
            add(BrowseConfig(YoutubeiContexts.ANDROID_MUSIC, delegation))
            add(BrowseConfig(YoutubeiContexts.ANDROID_MUSIC, delegation = null))
            add(BrowseConfig(YoutubeiContexts.WEB_REMIX, delegation))
            // Delegation-free last rung.
            add(BrowseConfig(YoutubeiContexts.WEB_REMIX, delegation = null))
        }.distinct()
        // The stored winner goes to the front only if it equals one of this call's configurations.
        // Example: winner ANDROID_MUSIC plain with no delegation, for a call with a delegation and
        // no visitor data, gives [ANDROID_MUSIC, ANDROID_MUSIC+delegation, WEB_REMIX+delegation,
        // WEB_REMIX].
        val winner = browseWinner ?: return cascade
        if (winner !in cascade) return cascade
        return listOf(winner) + cascade.filterNot { it == winner }
    }

    /**
     * Provider only, with no fallback to the cache or the network. A missing or failing provider
     * gives null.
     */
    private fun currentVisitorData(): String? =
        visitorDataProvider?.let { runCatching { it() }.getOrNull() }

    /**
     * PLAIN configurations send no visitor data in either the header or the context, even when
     * some is available.
     */
    private fun shapeVisitorData(config: BrowseConfig, visitorData: String?): String? =
        if (config.shape == AuthShape.PLAIN) null else visitorData

    /**
     * The base context is built for the configuration's delegation. A visitorData key already in
     * it is kept, and no seed is added for PLAIN configurations.
     */
    private fun contextWithVisitor(config: BrowseConfig, visitorData: String?): JsonObject {
        val base = config.context.toJson(config.delegation)
        val seed = shapeVisitorData(config, visitorData) ?: return base
        if (base.containsKey("visitorData")) return base
        return JsonObject(base + ("visitorData" to JsonPrimitive(seed)))
    }

    /**
     * Tries each configuration in order and returns the first response that succeeds, recording it
     * as the winner. If all fail, it throws the first ContextRejected when there was one, and
     * otherwise the first other Offleash failure. An exception that is not an OffleashException
     * stops the cascade at once, without a log line.
     */
    private fun browseOAuth(
        surface: String,
        bearerToken: String,
        delegation: BrowseDelegation?,
        call: (BrowseConfig, String?) -> JsonObject,
    ): JsonObject {
        val visitorData = currentVisitorData()
        // Logs only whether a delegation and visitor data are present, never their values.
        logBrowseState(surface, delegation, visitorData)
        var firstRejection: ContextRejected? = null
        var firstFailure: OffleashException? = null
        for (config in orderedBrowseConfigs(delegation, visitorData)) {
            try {
                val root = call(config, visitorData)
                synchronized(browseWinnerLock) { browseWinner = config }
                logBrowseAttempt(surface, config, "ok")
                return root
            } catch (e: ContextRejected) {
                logBrowseAttempt(
                    surface = surface,
                    config = config,
                    outcome = "refused http=${e.httpStatus ?: "?"} status=${e.serverStatus ?: "?"} reason=${e.serverReason ?: "?"}",
                )
                if (firstRejection == null) firstRejection = e
                // firstFailure also records rejections, so it always holds the earliest error of
                // any kind.
                if (firstFailure == null) firstFailure = e
            } catch (e: OffleashException) {
                logBrowseAttempt(surface, config, "failed ${e.javaClass.simpleName}")
                if (firstFailure == null) firstFailure = e
            }
        }
        throw firstRejection ?: firstFailure
            ?: ParseFailure("browse cascade for '$surface' made no attempt")
    }

    /**
     * Swallows any failure in the log sink, so logging cannot change the outcome of a cascade.
     */
    private fun logBrowseAttempt(surface: String, config: BrowseConfig, outcome: String) {
        browseAttemptLog?.let { log -> runCatching { log("surface=$surface config=${config.label} outcome=$outcome") } }
    }

    private fun logBrowseState(surface: String, delegation: BrowseDelegation?, visitorData: String?) {
        browseAttemptLog?.let { log ->
            runCatching {
                log(
                    "surface=$surface state delegation=${if (delegation != null) "yes" else "no"} " +
                        "visitor=${if (visitorData != null) "yes" else "no"}",
                )
            }
        }
    }

    /**
     * PLAIN sends no visitor data. VISITOR adds the visitor id header and a context field.
     * VISITOR_API adds to that the API-format and client name and version headers, which call
     * sites enable when they see this shape.
     */
    private enum class AuthShape {
        PLAIN,
        VISITOR,
        VISITOR_API,
    }

    /**
     * Equality covers all three fields, which is what distinct() and the winner lookup rely on.
     */
    private data class BrowseConfig(
        val context: YoutubeiContext,
        val delegation: BrowseDelegation?,
        val shape: AuthShape = AuthShape.PLAIN,
    ) {
        /**
         * Example: ANDROID_MUSIC with a pageId delegation and shape VISITOR_API gives its client
         * name followed by "+brand+vd+api". A delegation without a pageId adds no "+brand".
         */
        val label: String
            get() {
                val delegated = if (delegation?.pageId != null) "+brand" else ""
                val framed = when (shape) {
                    AuthShape.PLAIN -> ""
                    AuthShape.VISITOR -> "+vd"
                    AuthShape.VISITOR_API -> "+vd+api"
                }
                return "${context.clientName}$delegated$framed"
            }
    }

    /**
     * OAuth counterpart of browseBody. The context comes from the configuration, and "params" is
     * left out when null.
     */
    private fun browseBodyFor(
        config: BrowseConfig,
        browseId: String,
        params: String?,
        visitorData: String?,
    ): JsonObject = buildJsonObject {
        put("context", contextWithVisitor(config, visitorData))
        put("browseId", browseId)
        if (params != null) put("params", params)
    }

    /**
     * Sends the request, then applies parseJsonObject's checks for a non-object body and an error
     * object.
     */
    private fun postJsonOAuth(
        path: String,
        context: YoutubeiContext,
        body: JsonObject,
        bearerToken: String,
        delegation: BrowseDelegation? = null,
        visitorData: String? = null,
        apiFormatHeaders: Boolean = false,
    ): JsonObject {
        val raw = postRawOAuth(path, context, body, bearerToken, delegation, visitorData, apiFormatHeaders)
        return parseJsonObject(raw, path)
    }

    /**
     * Throws ParseFailure for invalid JSON or a non-object root, and ContextRejected for an
     * "error" member. A refusal found this way carries no HTTP status.
     */
    private fun parseJsonObject(raw: String, path: String): JsonObject {
        val root = try {
            Json.parseToJsonElement(raw).asObj()
        } catch (e: Exception) {
            throw ParseFailure("response for '$path' was not valid JSON (${e.javaClass.simpleName})")
        } catch (t: Throwable) {
            throw ParseFailure("response for '$path' could not be read (${t.javaClass.simpleName})")
        }
        if (root == null) throw ParseFailure("response for '$path' was not a JSON object")
        // A 200 response can still carry an error object.
        val error = root.obj("error")
        if (error != null) {
            // The message defaults to "unknown server error". The reason comes from the first
            // entry of "errors" only.
            throw ContextRejected(
                error.str("message") ?: "unknown server error",
                serverStatus = error.str("status"),
                serverReason = firstErrorReason(error),
            )
        }
        return root
    }

    /**
     * Headers are written in order, so Authorization and the optional headers replace any
     * same-named context header. X-Goog-AuthUser is sent whenever a delegation is set, while
     * X-Goog-PageId is sent only when that delegation has a pageId.
     */
    private fun postRawOAuth(
        path: String,
        context: YoutubeiContext,
        body: JsonObject,
        bearerToken: String,
        delegation: BrowseDelegation? = null,
        visitorData: String? = null,
        apiFormatHeaders: Boolean = false,
    ): String {
        val headers = buildMap {
            putAll(context.headers())
            put("Authorization", "Bearer $bearerToken")
            if (delegation != null) {
                put("X-Goog-AuthUser", delegation.authUser.toString())
                delegation.pageId?.let { put("X-Goog-PageId", it) }
            }
            if (visitorData != null) {
                put("X-Goog-Visitor-Id", visitorData)
            }
            if (apiFormatHeaders) {
                put("X-Goog-Api-Format-Version", "1")
                put("X-YouTube-Client-Name", context.clientName)
                put("X-YouTube-Client-Version", context.clientVersion)
            }
        }
        val response = try {
            transport.post(context.endpointUrl(path), headers, body.toString())
        } catch (e: OffleashException) {
            throw e
        } catch (e: Exception) {
            throw NetworkFailure(e.javaClass.simpleName)
        }
        if (response.status != 200) {
            val serverError = parseServerError(response.body)
            val detail = serverError.message ?: "HTTP ${response.status}"
            // Examples: 403 with an error message "m" becomes ContextRejected("m", 403, …). 503,
            // or any 3xx, with an unparsable body becomes NetworkFailure("HTTP 503"). 429 is
            // treated as a network failure, not a refusal.
            when {
                response.status == 429 -> throw NetworkFailure(detail)
                response.status in 400..499 ->
                    throw ContextRejected(detail, response.status, serverError.status, serverError.reason)
                else -> throw NetworkFailure(detail)
            }
        }
        return response.body
    }

    /**
     * Cookie-session counterpart of browseSectionsOAuth. It always uses WEB_REMIX and is signed
     * only when a session is given.
     */
    private fun browseSections(
        browseId: String,
        params: String? = null,
        auth: AuthSession? = null,
    ): List<Section> {
        val root = postJson(
            path = "browse",
            context = YoutubeiContexts.WEB_REMIX,
            body = browseBody(browseId = browseId, params = params, auth = auth),
            auth = auth,
        )
        return YoutubeiParsers.parseSections(root)
    }

    /**
     * The context always gains the session's visitor data when there is any, unless it already has
     * its own.
     */
    private fun browseBody(
        browseId: String,
        params: String? = null,
        auth: AuthSession? = null,
    ): JsonObject = buildJsonObject {
        put("context", contextJsonWithVisitor(YoutubeiContexts.WEB_REMIX.toJson(), auth))
        put("browseId", browseId)
        if (params != null) put("params", params)
    }

    /**
     * Sends the request, then applies parseJsonObject's checks for a non-object body and an error
     * object.
     */
    private fun postJson(
        path: String,
        context: YoutubeiContext,
        body: JsonObject,
        auth: AuthSession? = null,
    ): JsonObject {
        val raw = postRaw(path, context, body, auth)
        return parseJsonObject(raw, path)
    }

    /**
     * When keys collide, extraHeaders replace session headers, and session headers replace context
     * headers. Session headers are signed with the current time on every call.
     */
    private fun postRaw(
        path: String,
        context: YoutubeiContext,
        body: JsonObject,
        auth: AuthSession? = null,
        extraHeaders: Map<String, String> = emptyMap(),
    ): String {
        val headers = if (auth != null) {
            context.headers() + auth.headers(nowEpochSeconds()) + extraHeaders
        } else {
            context.headers() + extraHeaders
        }
        // Runs on every body. For bodies already built with contextJsonWithVisitor, the
        // containsKey check makes it a no-op.
        val payload = bodyWithVisitorData(body, auth)
        val response = try {
            transport.post(context.endpointUrl(path), headers, payload.toString())
        } catch (e: OffleashException) {
            throw e
        } catch (e: Exception) {
            throw NetworkFailure(e.javaClass.simpleName)
        }
        // Same status mapping as postRawOAuth, so a change to one should be mirrored in the other.
        if (response.status != 200) {
            val serverError = parseServerError(response.body)
            val detail = serverError.message ?: "HTTP ${response.status}"
            when {
                // 429 is a rate limit, reported as a network failure rather than a refusal.
                response.status == 429 -> throw NetworkFailure(detail)
                response.status in 400..499 ->
                    throw ContextRejected(detail, response.status, serverError.status, serverError.reason)
                else -> throw NetworkFailure(detail)
            }
        }
        return response.body
    }

    /**
     * Returns the body unchanged when there is no session visitor data, no "context" object, or
     * visitorData is already present.
     */
    private fun bodyWithVisitorData(body: JsonObject, auth: AuthSession?): JsonObject {
        val visitor = auth?.visitorData ?: return body
        val context = body["context"]?.asObj() ?: return body
        if (context.containsKey("visitorData")) return body
        val withVisitor = JsonObject(context + ("visitorData" to JsonPrimitive(visitor)))
        return JsonObject(body + ("context" to withVisitor))
    }

    /**
     * Adds the session's visitor data to a bare context object, but never replaces an existing
     * visitorData.
     */
    private fun contextJsonWithVisitor(context: JsonObject, auth: AuthSession?): JsonObject {
        val visitor = auth?.visitorData ?: return context
        if (context.containsKey("visitorData")) return context
        return JsonObject(context + ("visitorData" to JsonPrimitive(visitor)))
    }

    /**
     * Example: ")]}'\n{\"a\":1}" gives "{\"a\":1}". Without a newline, only the four prefix
     * characters are dropped. A body without the prefix comes back exactly as received, untrimmed.
     */
    private fun stripXssiPrefix(body: String): String {
        val trimmed = body.trimStart()
        if (!trimmed.startsWith(")]}'")) return body
        val newline = trimmed.indexOf('\n')
        return if (newline >= 0) trimmed.substring(newline + 1) else trimmed.substring(4)
    }

    /**
     * Whole seconds since the epoch, truncated, used to time-stamp signed session headers.
     */
    private fun nowEpochSeconds(): Long = System.currentTimeMillis() / 1000

    private fun extractErrorMessage(body: String): String? = runCatching {
        Json.parseToJsonElement(body).asObj()?.obj("error")?.str("message")
    }.getOrNull()

    /**
     * Any parse failure, or a missing "error" object, gives all-null fields, and callers then fall
     * back to "HTTP <status>".
     */
    private fun parseServerError(body: String): ServerError = runCatching {
        val error = Json.parseToJsonElement(body).asObj()?.obj("error")
        ServerError(
            message = error?.str("message"),
            status = error?.str("status"),
            reason = firstErrorReason(error),
        )
    }.getOrDefault(ServerError(message = null, status = null, reason = null))

    /**
     * Only the first entry of "errors" is consulted. Later reasons are ignored.
     */
    private fun firstErrorReason(error: JsonObject?): String? =
        error?.arr("errors")?.firstOrNull()?.asObj()?.str("reason")

    private data class ServerError(val message: String?, val status: String?, val reason: String?)

    private companion object {
        /** Canonical account-switcher origin. */
        const val ACCOUNT_SWITCHER_ORIGIN = "https://www.youtube.com"
        // Built from the origin that is also passed to auth.headers, so the signed headers are
        // scoped to the same host that is called.
        const val ACCOUNT_SWITCHER_URL = "$ACCOUNT_SWITCHER_ORIGIN/getAccountSwitcherEndpoint"
        const val LRCLIB_GET_URL = "https://lrclib.net/api/get"
        // Kept distinct from the generic failure message, so that callers can tell missing lyrics
        // from a failed lookup.
        const val NO_LYRICS_REASON = "YouTube offers no lyrics for this track"
        // Minutes take any number of digits, seconds exactly two, and the fraction is optional
        // with any number of digits. "[1:05]" matches, but "[01:5]" does not.
        val LRC_TIMESTAMP_REGEX = Regex("""\[(\d+):(\d{2})(?:\.(\d+))?\]""")
        // Allows spaces around the value and an optional sign. The captured text is read as
        // milliseconds.
        val LRC_OFFSET_REGEX = Regex("""\[offset:\s*([+-]?\d+)\s*\]""")
        // Matches only after '?' or '&', so a parameter whose name merely ends in "authuser" is
        // not picked up.
        val AUTHUSER_PARAM_REGEX = Regex("""[?&]authuser=(\d+)""")
    }
}
