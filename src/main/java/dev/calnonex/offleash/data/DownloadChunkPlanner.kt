package dev.calnonex.offleash.data

/**
 * Pure, deterministic splitting of a file into inclusive byte windows for
 * chunked downloads.
 *
 * Kept free of Android types so the window math is cheap to verify.
 */
object DownloadChunkPlanner {

    /** Default window size: 1 MiB per chunked request. */
    const val DEFAULT_CHUNK_BYTES: Long = 1024L * 1024L

    /**
     * Splits a file of [totalBytes] into ordered, contiguous, inclusive byte
     * windows that cover `[0, totalBytes)` exactly, each at most [chunkBytes]
     * long. Returns an empty list for an empty file.
     *
     * @throws IllegalArgumentException if [totalBytes] is negative or
     * [chunkBytes] is not positive.
     */
    fun plan(totalBytes: Long, chunkBytes: Long = DEFAULT_CHUNK_BYTES): List<LongRange> {
        require(totalBytes >= 0) { "totalBytes must not be negative" }
        require(chunkBytes > 0) { "chunkBytes must be positive" }
        if (totalBytes == 0L) return emptyList()

        val windows = mutableListOf<LongRange>()
        var start = 0L
        while (start < totalBytes) {
            // The last window is clamped to the final byte. For example, 2,500,000 bytes in 1 MiB
            // chunks gives 0..1048575, 1048576..2097151 and 2097152..2499999.
            val end = minOf(start + chunkBytes - 1, totalBytes - 1)
            windows += start..end
            start = end + 1
        }
        return windows
    }

    /** Number of bytes covered by an inclusive window. */
    fun windowSize(window: LongRange): Long = window.last - window.first + 1
}
