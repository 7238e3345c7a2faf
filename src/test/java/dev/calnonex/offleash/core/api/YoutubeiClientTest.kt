/*
 * Unit tests of YoutubeiClient and PlaybackResolver over FakeTransport, where each test scripts
 * replies by InnerTube path or request body. They pin the error mapping, the search filter
 * fallback, and the single visitor-data retry after a sign-in refusal. They also cover the
 * anonymous road moving to the next client context and the LRC offset rule.
 */
package dev.calnonex.offleash.core.api

import dev.calnonex.offleash.core.FakeTransport
import dev.calnonex.offleash.core.error.ContextRejected
import dev.calnonex.offleash.core.error.NetworkFailure
import dev.calnonex.offleash.core.error.PlayerRefused
import dev.calnonex.offleash.core.model.LyricsLine
import dev.calnonex.offleash.core.ok
import dev.calnonex.offleash.core.playback.PlaybackResolver
import dev.calnonex.offleash.core.playback.RoadAttempt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class YoutubeiClientTest {
    /**
     * The smallest OK player reply: one audio/mp4 format at 128 kbps, with a url streamInfo can
     * return.
     */
    private val playerOk = "{'playabilityStatus':{'status':'OK'},'streamingData':{'adaptiveFormats':" +
        "[{'url':'https://a/1','mimeType':'audio/mp4','bitrate':128000}]}}"
    /**
     * A LOGIN_REQUIRED refusal, the status that triggers the visitor-data retry below.
     */
    private val loginRequired = "{'playabilityStatus':{'status':'LOGIN_REQUIRED','reason':'Sign in'}}"

    private fun path(url: String) = url.substringAfter("/youtubei/v1/").substringBefore('?')

    @Test
    fun httpFailuresMapToTypedErrors() {
        // answer is a var read by the lambda on every request, so one client sees the replies
        // change between calls.
        var answer: () -> dev.calnonex.offleash.core.api.HttpResponse = { throw IOException("down") }
        val client = YoutubeiClient(FakeTransport { _, _, _ -> answer() })
        assertTrue(runCatching { client.charts() }.exceptionOrNull() is NetworkFailure)
        // 429 and 503 count as network failures, like a thrown IOException, not as context
        // rejections.
        for (code in listOf(429, 503)) {
            answer = { HttpResponse(code, "") }
            assertTrue(runCatching { client.charts() }.exceptionOrNull() is NetworkFailure)
        }
        // An error object inside an HTTP 200 still throws ContextRejected, carrying the server's
        // message.
        answer = { ok("{'error':{'message':'in a 200'}}") }
        assertEquals("in a 200", (runCatching { client.charts() }.exceptionOrNull() as ContextRejected).serverMessage)
    }

    @Test
    fun searchFallsBackToKnownFiltersWithoutAChipRow() {
        // The reply has no chip row, so search returns SearchFilters.ALL_FILTERS.
        val transport = FakeTransport { _, _, _ -> ok("{'contents':{}}") }
        assertEquals(SearchFilters.ALL_FILTERS, YoutubeiClient(transport).search("q", SearchFilters.SONGS).filters)
    }

    @Test
    fun streamInfoRetriesOnceWithFreshVisitorDataAfterASignInRefusal() {
        var visitors = 0
        var players = 0
        // Visitor ids count up (V1, V2) and only the first player call is refused. The trace
        // therefore shows a fresh visitor id was fetched for the retry.
        val transport = FakeTransport { url, _, _ ->
            when (path(url)) {
                "visitor_id" -> ok("{'responseContext':{'visitorData':'V${++visitors}'}}")
                else -> ok(if (players++ == 0) loginRequired else playerOk)
            }
        }
        val info = YoutubeiClient(transport).streamInfo("v", YoutubeiContexts.IOS)
        assertEquals("https://a/1", info.url)
        // Expected order: visitor_id, refused player, visitor_id again, then the served player.
        assertEquals(listOf("visitor_id", "player", "visitor_id", "player"), transport.paths())
        // Each player request sends its visitor data in the X-Goog-Visitor-Id header.
        assertEquals(listOf("V1", "V2"), transport.sent.filter { path(it.first) == "player" }.map { it.second["X-Goog-Visitor-Id"] })

        // When every player call refuses, exactly two are made before PlayerRefused, so the retry
        // happens only once.
        val refusing = FakeTransport { url, _, _ ->
            ok(if (path(url) == "visitor_id") "{'responseContext':{'visitorData':'V'}}" else loginRequired)
        }
        assertTrue(runCatching { YoutubeiClient(refusing).streamInfo("v") }.exceptionOrNull() is PlayerRefused)
        assertEquals(2, refusing.paths().count { it == "player" })
    }

    @Test
    fun anonymousRoadMovesOnWhenAContextRefuses() {
        // Only a body naming the ANDROID_MUSIC client is served. Every other player request gets
        // UNPLAYABLE.
        val transport = FakeTransport { url, _, body ->
            when {
                path(url) == "visitor_id" -> ok("{'responseContext':{'visitorData':'V'}}")
                body.contains("\"clientName\":\"ANDROID_MUSIC\"") -> ok(playerOk)
                else -> ok("{'playabilityStatus':{'status':'UNPLAYABLE','reason':'no'}}")
            }
        }
        // With auth null the resolver takes the anonymous road, trying IOS before ANDROID_MUSIC.
        val resolved = PlaybackResolver(YoutubeiClient(transport)).resolve("v", auth = null)
        assertEquals("anonymous", resolved.servedVia)
        // Each attempt records its road and outcome: the error class and context on a refusal, or
        // served: plus the context on success.
        assertEquals(listOf(RoadAttempt("anonymous", "PlayerRefused:IOS"), RoadAttempt("anonymous", "served:ANDROID_MUSIC")),
            resolved.attempts)
    }

    @Test
    fun aPositiveLrcOffsetShowsTheLinesEarlier() {
        val client = YoutubeiClient(FakeTransport { _, _, _ -> ok("{'syncedLyrics':'[offset:+500]\\n[00:10.00]Hi\\n[00:00.20]Lo'}") })
        assertEquals(listOf(LyricsLine("Hi", 9_500), LyricsLine("Lo", 0)), client.syncedLyrics("Song", "Artist", 200))
    }
}
