/*
 * Runs DownloadManager against a local HTTP server that serves a fixed byte array in ranges. A
 * failure on the second chunk leaves a FAILED record with its reason and no files in the downloads
 * folder. A retry probes, fetches three 1000-byte chunks in order, reaches DONE, and a new manager
 * over the same records file plays the file from disk. The server notes the record's state at each
 * request, which shows each chunk being recorded before the next one is asked for. Two further
 * cases check the chunk planner's windows and the moves the state machine refuses.
 */
package dev.calnonex.offleash.data

import com.sun.net.httpserver.HttpServer
import dev.calnonex.offleash.core.model.StreamInfo
import dev.calnonex.offleash.core.model.Track
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.StandardTestDispatcher
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DownloadManagerTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * 2500 bytes patterned by offset modulo 251, so a chunk written at the wrong place fails the
     * final array comparison.
     */
    private val audio = ByteArray(2500) { (it % 251).toByte() }
    private val track = Track("v1", "Song", listOf("Artist"), null, null, null, 180, null)
    /**
     * When set, the one request starting at this offset answers 500 and the flag clears.
     */
    private var failAtOffset: Long? = null
    /**
     * One "STATE@downloadedBytes" entry per request, taken from the record at the moment it
     * arrives.
     */
    private val seen = mutableListOf<String>()
    /**
     * Assigned in the test before any request, so the server handler can read the record.
     */
    private lateinit var store: DownloadStore

    /** Serves [audio] with Range; notes the record's state at each request. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/stream") { ex ->
            val (from, to) = Regex("""bytes=(\d+)-(\d+)""").find(ex.requestHeaders.getFirst("Range"))!!
                .destructured.let { (a, b) -> a.toInt() to minOf(b.toInt(), audio.size - 1) }
            store.recordFor("v1")?.let { seen += "${it.state}@${it.downloadedBytes}" }
            if (from.toLong() == failAtOffset) {
                failAtOffset = null
                ex.sendResponseHeaders(500, -1)
            } else {
                ex.responseHeaders.add("Content-Range", "bytes $from-$to/${audio.size}")
                // Answers 206 with the exact body length and a Content-Range that carries the
                // total size.
                ex.sendResponseHeaders(206, (to - from + 1).toLong())
                ex.responseBody.write(audio, from, to - from + 1)
            }
            ex.close()
        }
        start()
    }

    @After fun stop() = server.stop(0)

    @Test fun chunkedDownloadFailsThenRetriesToDoneAndPlaysFromDisk() {
        val dir = File(tmp.root, "downloads")
        store = DownloadStore(downloadRecordsFileIn(tmp.root))
        val dispatcher = StandardTestDispatcher()
        val url = "http://127.0.0.1:${server.address.port}/stream"
        // resolveStream ignores its arguments and always points at the local server, and
        // chunkBytes of 1000 splits the 2500 bytes into three chunks.
        val manager = DownloadManager(
            store = store,
            downloadsDir = dir,
            resolveStream = { _, _ -> StreamInfo(url, "audio/mp4", 128_000, null, null) },
            fetcher = OkHttpChunkFetcher(OkHttpClient()),
            scope = CoroutineScope(dispatcher),
            chunkBytes = 1000,
        )

        // The request for the second chunk, at offset 1000, fails with HTTP 500.
        failAtOffset = 1000
        manager.enqueue(track)
        assertEquals(DownloadState.QUEUED, store.recordFor("v1")!!.state)
        // Runs every queued coroutine on the test dispatcher so the download has finished before
        // the asserts.
        dispatcher.scheduler.advanceUntilIdle()
        val failed = store.recordFor("v1")!!
        assertEquals(DownloadState.FAILED, failed.state)
        assertEquals("DownloadFailed: the stream answered HTTP 500", failed.failureReason)
        assertNull(manager.downloadedPlayback("v1"))
        // The failed attempt leaves nothing behind in the downloads folder.
        assertEquals(emptyList<String>(), dir.list()!!.toList())

        seen.clear()
        // Enqueueing the failed track moves its record back to QUEUED.
        manager.enqueue(track)
        assertEquals(DownloadState.QUEUED, store.recordFor("v1")!!.state)
        dispatcher.scheduler.advanceUntilIdle()
        // The probe, then three chunks, each after the previous one was recorded.
        assertEquals(listOf("DOWNLOADING@0", "DOWNLOADING@0", "DOWNLOADING@1000", "DOWNLOADING@2000"), seen)
        assertEquals(DownloadState.DONE, store.recordFor("v1")!!.state)
        // A new manager over the same records file and folder, whose resolver throws, shows that
        // playback comes from disk without resolving.
        val reopened = DownloadManager(
            DownloadStore(downloadRecordsFileIn(tmp.root)), dir, { _, _ -> error("no resolve") }, OkHttpChunkFetcher(OkHttpClient()),
        )
        val local = reopened.downloadedPlayback("v1")!!
        assertArrayEquals(audio, local.file.readBytes())
        assertEquals("audio/mp4", local.mimeType)
    }

    @Test fun plannerCoversTheFileInBoundedWindows() {
        // 2500 bytes in 1000-byte windows end with a 500-byte window, a size of zero gives no
        // windows, and a negative size or a zero chunk size throws.
        assertEquals(listOf(0L..999L, 1000L..1999L, 2000L..2499L), DownloadChunkPlanner.plan(2500, 1000))
        assertEquals(listOf(0L..999L), DownloadChunkPlanner.plan(1000, 1000))
        assertEquals(emptyList<LongRange>(), DownloadChunkPlanner.plan(0))
        assertThrows(IllegalArgumentException::class.java) { DownloadChunkPlanner.plan(-1) }
        assertThrows(IllegalArgumentException::class.java) { DownloadChunkPlanner.plan(10, 0) }
    }

    @Test fun stateMachineRefusesOtherMoves() {
        // Each pair must throw IllegalStateException: moving into the same state, skipping from
        // QUEUED to DONE, any move out of DONE, and moving from FAILED straight to DONE or
        // DOWNLOADING.
        val refused = listOf(
            DownloadState.QUEUED to DownloadState.DONE,
            DownloadState.QUEUED to DownloadState.QUEUED,
            DownloadState.DONE to DownloadState.DOWNLOADING,
            DownloadState.DONE to DownloadState.FAILED,
            DownloadState.FAILED to DownloadState.DONE,
            DownloadState.FAILED to DownloadState.DOWNLOADING,
        )
        for ((from, to) in refused) {
            assertThrows(IllegalStateException::class.java) {
                DownloadStateMachine.transition(DownloadRecord(track, from), to, 0, null, null, null, null, 1L)
            }
        }
    }
}
