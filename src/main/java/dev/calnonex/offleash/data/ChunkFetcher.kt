package dev.calnonex.offleash.data

import okhttp3.OkHttpClient
import okhttp3.Request

/** Fetches a stream in byte ranges for [DownloadManager]. Blocking; failures throw. */
interface ChunkFetcher {
    /** The stream's full size in bytes, or null when the server does not say. */
    fun probeTotalBytes(url: String): Long?

    /** The bytes of the inclusive [range]. */
    fun fetchRange(url: String, range: LongRange): ByteArray
}

/** [ChunkFetcher] over HTTP Range requests on [client]. */
class OkHttpChunkFetcher(private val client: OkHttpClient) : ChunkFetcher {
    override fun probeTotalBytes(url: String): Long? =
        // A one-byte range: the size is the part after the slash of Content-Range.
        client.newCall(rangeRequest(url, 0L..0L)).execute().use { response ->
            if (!response.isSuccessful) return null
            response.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                ?: response.body?.contentLength()?.takeIf { response.code == 200 && it >= 0 }
        }

    override fun fetchRange(url: String, range: LongRange): ByteArray =
        client.newCall(rangeRequest(url, range)).execute().use { response ->
            if (!response.isSuccessful) throw DownloadFailed("the stream answered HTTP ${response.code}")
            response.body?.bytes() ?: ByteArray(0)
        }

    private fun rangeRequest(url: String, range: LongRange): Request =
        Request.Builder().url(url).header("Range", "bytes=${range.first}-${range.last}").build()
}
