package dev.calnonex.offleash.data

/** The request shape of one stream fetch, for diagnostics: Range, User-Agent class, Accept-Encoding. */
data class StreamFetchShape(
    val range: String,
    val userAgent: String,
    val acceptEncoding: String,
)
