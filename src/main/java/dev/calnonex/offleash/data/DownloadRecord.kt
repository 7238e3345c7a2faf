/*
 * Snapshot of one track's download: its state, byte progress, file name built from the track's
 * video id by default, and an optional failure reason.
 */
package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track

data class DownloadRecord(
    val track: Track,
    val state: DownloadState,
    val downloadedBytes: Long = 0,
    val totalBytes: Long? = null,
    val fileName: String = downloadFileName(track.videoId),
    val mimeType: String? = null,
    val bitrate: Int? = null,
    val failureReason: String? = null,
    val updatedAtEpochMs: Long = 0,
) {
    /**
     * Read from track on each access, so it never diverges from the record's track.
     */
    val videoId: String get() = track.videoId
}
