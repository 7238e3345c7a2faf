package dev.calnonex.offleash.data

import java.io.File

/** Local file handoff for downloaded playback. */
data class DownloadedPlayback(
    val file: File,
    val mimeType: String?,
)
