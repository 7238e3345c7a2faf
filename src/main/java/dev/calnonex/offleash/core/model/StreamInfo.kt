package dev.calnonex.offleash.core.model

/** A resolved playback descriptor for a single video id. */
data class StreamInfo(
    val url: String,
    val mimeType: String,
    val bitrate: Int,
    val contentLength: Long?,
    val approxDurationMs: Long?,
)
