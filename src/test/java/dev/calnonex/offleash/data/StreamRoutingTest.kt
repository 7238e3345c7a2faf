/*
 * Builds the shared client with the offleash.origin property pointing at a local server. Requests
 * to a stream host get their Range header shaped by the window recorded in StreamWindowStore, and
 * requests to any host, stream or API, arrive at that origin. The server records each path with
 * its Range and echoes the method and body, while PlaybackDiagnostics counts the stream loads.
 */
package dev.calnonex.offleash.data

import com.sun.net.httpserver.HttpServer
import dev.calnonex.offleash.playback.PlaybackDiagnostics
import java.net.InetSocketAddress
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The shared client against a local server through the offleash.origin setting. */
class StreamRoutingTest {
    private val seen = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            seen += "${ex.requestURI} range=${ex.requestHeaders.getFirst("Range")}"
            val body = "${ex.requestMethod} ${ex.requestBody.readBytes().decodeToString()}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        start()
    }

    @After fun stop() = server.stop(0)

    @Test fun streamHostGetsWindowedRangesAndEveryHostReachesTheOrigin() {
        val diagnostics = PlaybackDiagnostics()
        val windows = StreamWindowStore()
        System.setProperty("offleash.origin", "http://127.0.0.1:${server.address.port}")
        // The property is read while the client is built, so it can be cleared straight afterwards
        // and requests still reach the origin.
        val client = try {
            buildSharedClient(diagnostics, windows)
        } finally {
            System.clearProperty("offleash.origin")
        }
        val stream = "https://rr3---sn-x.googlevideo.com/videoplayback?id=abc&itag=140"
        fun get(range: String?) =
            client.newCall(Request.Builder().url(stream).apply { range?.let { header("Range", it) } }.build()).execute().close()

        get(null)
        // A recorded 65536-byte window turns the open bytes=500- into 500-66035, that is 500 +
        // 65536 - 1.
        windows.record(stream, 65_536L)
        get("bytes=500-")
        get("bytes=0-99")
        // Recording UNSHAPED_WINDOW_BYTES leaves an open range open.
        windows.record(stream, RangeInterceptor.UNSHAPED_WINDOW_BYTES)
        get("bytes=500-")
        // An API post reaches the same origin with no Range and gets its method and body echoed
        // back.
        val answer = OkHttpTransport(client).post("https://music.youtube.com/youtubei/v1/browse?prettyPrint=false", emptyMap(), "{}")

        assertEquals(
            listOf(
                "/videoplayback?id=abc&itag=140 range=bytes=0-1048575",
                "/videoplayback?id=abc&itag=140 range=bytes=500-66035",
                "/videoplayback?id=abc&itag=140 range=bytes=0-99",
                "/videoplayback?id=abc&itag=140 range=bytes=500-",
                "/youtubei/v1/browse?prettyPrint=false range=null",
            ),
            seen,
        )
        assertEquals(200 to "POST {}", answer.status to answer.body)
        // The four stream requests count as loads and the API call does not; the second load's
        // line names its host, offset and window.
        assertEquals(4, diagnostics.streamLoadCount)
        assertTrue(diagnostics.lines().any { "#2 HTTP 200 host=rr3---sn-x.googlevideo.com offset=500 window=65536" in it })
    }
}
