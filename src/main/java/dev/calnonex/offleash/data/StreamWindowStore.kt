package dev.calnonex.offleash.data

import java.util.concurrent.ConcurrentHashMap

/**
 * Session memory of the Range window chosen for each stream URL. Playback [record]s it; the
 * [RangeInterceptor] reads it on OkHttp threads.
 */
class StreamWindowStore {
    private val windows = ConcurrentHashMap<String, Long>()

    /** Remembers [windowBytes] for [url]; [RangeInterceptor.UNSHAPED_WINDOW_BYTES] marks it unshaped. */
    fun record(url: String, windowBytes: Long) {
        windows[url] = windowBytes
    }

    /** True when [url] must keep the caller's Range as sent. */
    fun isUnshaped(url: String): Boolean = windows[url] == RangeInterceptor.UNSHAPED_WINDOW_BYTES

    /** The window recorded for [url], or null when none was. */
    fun windowFor(url: String): Long? = windows[url]
}
