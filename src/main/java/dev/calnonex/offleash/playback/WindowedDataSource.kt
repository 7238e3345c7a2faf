package dev.calnonex.offleash.playback

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec

/**
 * Reads a stream whose host answers each request with one bounded byte window (the
 * RangeInterceptor caps open-ended ranges): the length reported is the rest of the whole
 * resource, taken from `Content-Range`, and a window that ends before it is followed by a request
 * for the next one. Without this the player would take the first window for the whole track.
 */
internal class WindowedDataSource(private val upstream: DataSource) : DataSource by upstream {
    private var spec: DataSpec? = null
    private var position = 0L
    /** The resource's total length while windows are followed, else [C.LENGTH_UNSET]. */
    private var total = C.LENGTH_UNSET.toLong()

    override fun open(dataSpec: DataSpec): Long {
        spec = dataSpec
        position = dataSpec.position
        val length = upstream.open(dataSpec)
        // e.g. "bytes 0-1048575/6848044" gives 6848044; a 200 (no Content-Range) is read as it is.
        total = upstream.responseHeaders.entries.firstOrNull { it.key.equals("Content-Range", ignoreCase = true) }
            ?.value?.firstOrNull()?.substringAfter('/')?.toLongOrNull()
            ?.takeIf { dataSpec.length == C.LENGTH_UNSET.toLong() }
            ?: C.LENGTH_UNSET.toLong()
        return if (total == C.LENGTH_UNSET.toLong()) length else total - dataSpec.position
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        var read = upstream.read(buffer, offset, length)
        val opened = spec
        if (read == C.RESULT_END_OF_INPUT && opened != null && position < total) {
            upstream.close()
            upstream.open(opened.subrange(position - opened.position))
            read = upstream.read(buffer, offset, length)
        }
        if (read > 0) position += read
        return read
    }

    class Factory(private val upstream: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = WindowedDataSource(upstream.createDataSource())
    }
}
