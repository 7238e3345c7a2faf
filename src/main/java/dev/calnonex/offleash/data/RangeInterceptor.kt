/*
 * Rewrites GET requests to googlevideo.com subdomains so they carry no Accept-Encoding header and
 * a bounded Range, then reports the response code and the sent request's shape to an optional
 * callback. The window for each URL comes from the optional StreamWindowStore, or defaults to 1
 * MiB. Other requests pass through unchanged and are not reported.
 */
package dev.calnonex.offleash.data

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Caps googlevideo Range requests to a bounded window and reports the request shape
 * of each googlevideo response.
 */
class RangeInterceptor(
    private val windowStore: StreamWindowStore? = null,
    private val onGoogleVideoResponse: ((code: Int, host: String, shape: StreamFetchShape) -> Unit)? = null,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val isGoogleVideo = isGoogleVideoGet(original.method, original.url.host)
        val request = if (!isGoogleVideo) {
            original
        } else {
            // A URL the store marks unshaped keeps its Range as it is; only Accept-Encoding is
            // removed.
            if (windowStore?.isUnshaped(original.url.toString()) == true) {
                original.newBuilder()
                    .removeHeader("Accept-Encoding")
                    .build()
            } else {
                val windowBytes = windowStore?.windowFor(original.url.toString())
                    ?: STREAM_RANGE_WINDOW_BYTES
                val newRange = normalizedRangeHeader(
                    method = original.method,
                    host = original.url.host,
                    existingRange = original.header("Range"),
                    windowBytes = windowBytes,
                )
                original.newBuilder()
                    .removeHeader("Accept-Encoding")
                    .apply {
                        // A null newRange, from a closed or unparsable Range, leaves the existing
                        // header untouched.
                        if (newRange != null) header("Range", newRange)
                    }
                    .build()
            }
        }
        val response = chain.proceed(request)
        // The shape is read from the rewritten request, so the report shows the Range that was
        // actually sent.
        if (isGoogleVideo) {
            onGoogleVideoResponse?.invoke(
                response.code,
                original.url.host,
                describeShape(
                    range = request.header("Range"),
                    userAgent = request.header("User-Agent"),
                    acceptEncoding = request.header("Accept-Encoding"),
                ),
            )
        }
        return response
    }

    companion object {
        /** Default range window size. */
        const val STREAM_RANGE_WINDOW_BYTES: Long = 1_048_576L

        /** Sentinel window: stop adding Range headers for this URL. */
        const val UNSHAPED_WINDOW_BYTES: Long = -1L

        /** 1 MiB → 256 KiB → 64 KiB → 2 KiB. */
        val STREAM_WINDOW_LADDER: List<Long> =
            listOf(STREAM_RANGE_WINDOW_BYTES, 262_144L, 65_536L, 2_048L)

        private val RANGE_PATTERN = Regex("""^bytes=(\d+)-(\d*)$""")

        fun boundedRangeHeader(
            start: Long,
            windowBytes: Long,
        ): String {
            // The end is inclusive: a start of 0 with a window of 1048576 gives bytes=0-1048575.
            val end = start + windowBytes - 1
            return "bytes=$start-$end"
        }

        fun normalizedRangeHeader(
            method: String,
            host: String,
            existingRange: String?,
        ): String? = normalizedRangeHeader(method, host, existingRange, STREAM_RANGE_WINDOW_BYTES)

        fun isGoogleVideoGet(method: String, host: String): Boolean =
            method.equals("GET", ignoreCase = true) && host.endsWith(".googlevideo.com")

        fun normalizedRangeHeader(
            method: String,
            host: String,
            existingRange: String?,
            windowBytes: Long,
        ): String? {
            if (!isGoogleVideoGet(method, host)) return null
            // A zero or negative window, including UNSHAPED_WINDOW_BYTES, falls back to 1 MiB.
            val w = if (windowBytes > 0L) windowBytes else STREAM_RANGE_WINDOW_BYTES
            if (existingRange == null) return boundedRangeHeader(0L, w)

            // Only a single open-ended range is rewritten. With the default window, bytes=500-
            // becomes bytes=500-1049075. A closed range such as bytes=0-99, a suffix range or a
            // list of ranges returns null.
            val match = RANGE_PATTERN.matchEntire(existingRange.trim()) ?: return null
            // A start too large for a Long gives null instead of throwing.
            val start = match.groupValues[1].toLongOrNull() ?: return null
            val end = match.groupValues[2]
            return if (end.isEmpty()) boundedRangeHeader(start, w) else null
        }

        /**
         * An absent Range becomes none, and an absent Accept-Encoding becomes absent. A User-Agent
         * that is absent or starts with okhttp/ becomes okhttp-default; any other value becomes
         * custom.
         */
        fun describeShape(
            range: String?,
            userAgent: String?,
            acceptEncoding: String?,
        ): StreamFetchShape =
            StreamFetchShape(
                range = range ?: "none",
                userAgent = if (userAgent == null || userAgent.startsWith("okhttp/")) {
                    "okhttp-default"
                } else {
                    "custom"
                },
                acceptEncoding = acceptEncoding ?: "absent",
            )
    }
}
