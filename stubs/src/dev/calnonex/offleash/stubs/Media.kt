// Stand-ins for the stream host (a WAV tone as long as the song, served with HTTP Range), the
// cover-art host (a plain PNG square per id) and lrclib (synced lyrics from the catalogue, or 404).
package dev.calnonex.offleash.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class Media(private val server: StubServer) {
    private val cat get() = server.catalogue

    /** GET /videoplayback?id=&itag=: 200 for the whole file, 206 for a Range, 416 past its end. */
    fun stream(call: Call): Reply {
        val song = cat.song(call.query["id"])?.takeIf { it.refusal == null }
        val rate = RATES[call.query["itag"]?.toIntOrNull()]
        if (song == null || rate == null) return Reply.text(403, "no such stream")
        val size = length(song, rate)
        val m = call.header("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
            ?: return Reply(200, wav(song, rate, 0, size), "audio/wav", mapOf("Accept-Ranges" to "bytes"))
        val (a, b) = m.destructured
        val start = a.toLongOrNull() ?: (size - (b.toLongOrNull() ?: 0)).coerceAtLeast(0)
        val end = (if (a.isEmpty()) null else b.toLongOrNull())?.coerceAtMost(size - 1) ?: (size - 1)
        if (start >= size || start > end || (a.isEmpty() && b.isEmpty())) {
            return Reply(416, ByteArray(0), "audio/wav", mapOf("Content-Range" to "bytes */$size"))
        }
        return Reply(206, wav(song, rate, start, end + 1), "audio/wav",
            mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $start-$end/$size"))
    }

    /** Bytes [from, to) of the song's WAV: 8-bit mono PCM, a steady tone whose pitch follows the id. */
    private fun wav(song: Song, rate: Int, from: Long, to: Long): ByteArray {
        val size = length(song, rate)
        val header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray())
            .putInt((size - 8).toInt()).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(rate).putInt(rate).putShort(1).putShort(8).put("data".toByteArray())
            .putInt((size - HEADER).toInt()).array()
        val hz = 220 + abs(song.id.hashCode() % 12) * 40
        val second = ByteArray(rate) { n -> (128 + 40 * sin(2 * PI * hz * n / rate)).toInt().toByte() }
        return ByteArray((to - from).toInt()) { i ->
            val p = from + i
            if (p < HEADER) header[p.toInt()] else second[((p - HEADER) % rate).toInt()]
        }
    }

    /** GET /img/<id>.png?s=N: a square of one colour picked by the id. */
    fun image(call: Call): Reply {
        val side = (call.query["s"]?.toIntOrNull() ?: 60).coerceIn(1, 544)
        val img = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(Color.HSBtoRGB(abs(call.path.hashCode() % 360) / 360f, 0.45f, 0.85f))
        g.fillRect(0, 0, side, side)
        g.dispose()
        return Reply(200, ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray(), "image/png")
    }

    /** GET /api/get?track_name=&artist_name=&duration=: the song's synced lyrics, duration within 2 s. */
    fun lrclib(call: Call): Reply {
        val title = call.query["track_name"]
        val artist = call.query["artist_name"]
        if (title == null || artist == null) {
            return Reply.json(400, j("code" to 400, "name" to "ValidationError", "message" to "track_name and artist_name are required"))
        }
        val duration = call.query["duration"]?.toDoubleOrNull()
        val song = cat.songs.firstOrNull { s ->
            s.lyrics != null && Catalogue.words(s.title) == Catalogue.words(title) &&
                cat.artistNames(s).any { Catalogue.words(artist).containsAll(Catalogue.words(it)) } &&
                (duration == null || abs(s.duration - duration) <= 2)
        } ?: return Reply.json(404, j("code" to 404, "name" to "TrackNotFound", "message" to "Failed to find specified track"))
        return Reply.json(j("id" to cat.songs.indexOf(song) + 1, "trackName" to song.title,
            "artistName" to cat.artistNames(song).joinToString(", "), "albumName" to cat.album(song.album)?.title,
            "duration" to song.duration, "instrumental" to false, "plainLyrics" to plainLyrics(song),
            "syncedLyrics" to song.lyrics))
    }

    companion object {
        /** Audio formats offered for each song: itag to the sample rate of 8-bit mono PCM (bitrate = 8 × rate). */
        val RATES = mapOf(139 to 6_000, 140 to 16_000, 774 to 32_000)
        private const val HEADER = 44

        fun length(song: Song, rate: Int) = HEADER + song.duration.toLong() * rate

        fun plainLyrics(song: Song) = song.lyrics?.lines()?.joinToString("\n") { it.replace(Regex("""\[[^]]*]"""), "").trim() }
    }
}
