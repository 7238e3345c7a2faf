package dev.calnonex.offleash.core.api

import dev.calnonex.offleash.core.FakeTransport
import dev.calnonex.offleash.core.error.AllRoadsRefused
import dev.calnonex.offleash.core.error.ContextRejected
import dev.calnonex.offleash.core.error.NetworkFailure
import dev.calnonex.offleash.core.error.PlayerRefused
import dev.calnonex.offleash.core.auth.AuthSession
import dev.calnonex.offleash.core.model.LyricsLine
import dev.calnonex.offleash.core.model.LyricsResult
import dev.calnonex.offleash.core.ok
import dev.calnonex.offleash.core.playback.PlaybackResolver
import dev.calnonex.offleash.core.playback.RoadAttempt
import dev.calnonex.offleash.core.runs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class YoutubeiClientTest {
    private val playerOk = "{'playabilityStatus':{'status':'OK'},'streamingData':{'adaptiveFormats':" +
        "[{'url':'https://a/1','mimeType':'audio/mp4','bitrate':128000}]}}"
    private val loginRequired = "{'playabilityStatus':{'status':'LOGIN_REQUIRED','reason':'Sign in'}}"

    private fun path(url: String) = url.substringAfter("/youtubei/v1/").substringBefore('?')

    @Test
    fun radioPostsNextAndDropsTheSeedTrack() {
        fun panel(id: String, title: String) = "{'playlistPanelVideoRenderer':{'videoId':'$id','title':${runs(title)}," +
            "'longBylineText':${runs("Ann", " • ", "Alb")},'lengthText':${runs("3:00")}}}"
        val transport = FakeTransport { _, _, _ -> ok("{'contents':[${panel("seed", "Seed")},${panel("r1", "One")}]}") }
        val related = YoutubeiClient(transport).related("seed")
        assertEquals(listOf("r1"), related.map { it.videoId })
        assertEquals(listOf("Ann"), related[0].artists)
        assertEquals(180, related[0].durationSeconds)
        val (url, headers, body) = transport.sent.single()
        assertEquals("https://music.youtube.com/youtubei/v1/next?prettyPrint=false", url)
        assertEquals("application/json", headers["Content-Type"])
        assertTrue(body.contains("\"playlistId\":\"RDAMVMseed\"") && body.contains("\"clientName\":\"WEB_REMIX\""))
    }

    @Test
    fun lyricsFollowTheLyricsTabAndTrimBlankEdges() {
        var lyricsTab = true
        val transport = FakeTransport { url, _, _ ->
            when (path(url)) {
                "next" -> ok("{'tabs':[{'tabRenderer':{'title':'Up next'}}" + (if (lyricsTab)
                    ",{'tabRenderer':{'title':'Lyrics','endpoint':{'browseEndpoint':{'browseId':'MPLYt1'}}}}" else "") + "]}")
                else -> ok("{'contents':{'musicDescriptionShelfRenderer':{'description':${runs("\\nOne\\n\\nTwo\\n")}}}}")
            }
        }
        val client = YoutubeiClient(transport)
        assertEquals(
            LyricsResult.Found(listOf(LyricsLine("One"), LyricsLine(""), LyricsLine("Two")), "YouTube Music"),
            client.lyrics("v"),
        )
        assertTrue(transport.sent[1].third.contains("\"browseId\":\"MPLYt1\""))
        lyricsTab = false
        assertTrue(client.lyrics("v") is LyricsResult.Unavailable)
    }

    @Test
    fun syncedLyricsParseLrcTimestamps() {
        val transport = FakeTransport { _, _, _ -> ok("{'syncedLyrics':'[00:01.5]a\\n[00:02.25][01:03]b\\nno stamp'}") }
        assertEquals(
            listOf(LyricsLine("a", 1500), LyricsLine("b", 2250), LyricsLine("b", 63000)),
            YoutubeiClient(transport).syncedLyrics("T", "A", 200),
        )
        assertTrue(transport.sent.single().first.startsWith("https://lrclib.net/api/get?track_name=T&artist_name=A&duration=200"))
    }

    @Test
    fun httpFailuresMapToTypedErrors() {
        var answer: () -> dev.calnonex.offleash.core.api.HttpResponse = { throw IOException("down") }
        val client = YoutubeiClient(FakeTransport { _, _, _ -> answer() })
        assertTrue(runCatching { client.charts() }.exceptionOrNull() is NetworkFailure)
        answer = { HttpResponse(429, "") }
        assertTrue(runCatching { client.charts() }.exceptionOrNull() is NetworkFailure)
        answer = { ok("{'error':{'message':'nope','status':'INVALID_ARGUMENT','errors':[{'reason':'badRequest'}]}}").copy(status = 400) }
        val rejected = runCatching { client.charts() }.exceptionOrNull() as ContextRejected
        assertEquals(listOf("nope", 400, "INVALID_ARGUMENT", "badRequest"),
            listOf(rejected.serverMessage, rejected.httpStatus, rejected.serverStatus, rejected.serverReason))
        answer = { ok("{'error':{'message':'in a 200'}}") }
        assertEquals("in a 200", (runCatching { client.charts() }.exceptionOrNull() as ContextRejected).serverMessage)
    }

    @Test
    fun searchSendsFilterParamsAndFallsBackToKnownFilters() {
        val transport = FakeTransport { _, _, _ -> ok("{'contents':{}}") }
        val results = YoutubeiClient(transport).search("q", SearchFilters.SONGS)
        assertEquals(SearchFilters.ALL_FILTERS, results.filters)
        assertTrue(transport.sent.single().third.contains("\"params\":\"${SearchFilters.SONGS.params}\""))
    }

    @Test
    fun streamInfoRetriesOnceWithFreshVisitorDataAfterASignInRefusal() {
        var visitors = 0
        var players = 0
        val transport = FakeTransport { url, _, _ ->
            when (path(url)) {
                "visitor_id" -> ok("{'responseContext':{'visitorData':'V${++visitors}'}}")
                else -> ok(if (players++ == 0) loginRequired else playerOk)
            }
        }
        val info = YoutubeiClient(transport).streamInfo("v", YoutubeiContexts.IOS)
        assertEquals("https://a/1", info.url)
        assertEquals(listOf("visitor_id", "player", "visitor_id", "player"), transport.paths())
        assertEquals(listOf("V1", "V2"), transport.sent.filter { path(it.first) == "player" }.map { it.second["X-Goog-Visitor-Id"] })

        val refusing = FakeTransport { url, _, _ ->
            ok(if (path(url) == "visitor_id") "{'responseContext':{'visitorData':'V'}}" else loginRequired)
        }
        assertTrue(runCatching { YoutubeiClient(refusing).streamInfo("v") }.exceptionOrNull() is PlayerRefused)
        assertEquals(2, refusing.paths().count { it == "player" })
    }

    @Test
    fun playbackResolverWalksTheRoadsAndRecordsEachAttempt() {
        val transport = FakeTransport { url, _, body ->
            when {
                path(url) == "visitor_id" -> ok("{'responseContext':{'visitorData':'V'}}")
                body.contains("\"clientName\":\"ANDROID_MUSIC\"") -> ok(playerOk)
                else -> ok("{'playabilityStatus':{'status':'UNPLAYABLE','reason':'no'}}")
            }
        }
        val resolved = PlaybackResolver(YoutubeiClient(transport)).resolve("v", auth = null)
        assertEquals("anonymous", resolved.servedVia)
        assertEquals(listOf(RoadAttempt("anonymous", "PlayerRefused:IOS"), RoadAttempt("anonymous", "served:ANDROID_MUSIC")),
            resolved.attempts)

        val allRefuse = FakeTransport { _, _, _ -> HttpResponse(503, "") }
        val error = runCatching {
            PlaybackResolver(YoutubeiClient(allRefuse)).resolve("v", AuthSession(mapOf("SAPISID" to "s")))
        }.exceptionOrNull()
        assertTrue(error is AllRoadsRefused && error.accountError is NetworkFailure)
    }
}
