/*
 * Converts between the stored form and DownloadRecord. Decoding repairs values a stored file may
 * hold instead of rejecting them: unknown states, unusable file names, negative byte counts and
 * missing failure reasons.
 */
package dev.calnonex.offleash.data

import kotlinx.serialization.Serializable

@Serializable
internal data class DownloadRecordDto(
    val track: TrackDto,
    val state: String,
    val downloadedBytes: Long = 0,
    val totalBytes: Long? = null,
    val fileName: String,
    val mimeType: String? = null,
    val bitrate: Int? = null,
    val failureReason: String? = null,
    val updatedAtEpochMs: Long = 0,
) {

    fun toRecord(): DownloadRecord {
        val restoredState = try {
            DownloadState.valueOf(state)
        } catch (_: IllegalArgumentException) {
            // An unknown state name degrades to FAILED.
            DownloadState.FAILED
        }
        // A name that is blank, is a dot entry, contains either path separator, or ends in .part
        // (any case) is replaced by the default name for the track's videoId.
        val restoredFileName =
            fileName
                .takeUnless {
                    it.isBlank() ||
                        it == "." ||
                        it == ".." ||
                        it.contains('/') ||
                        it.contains('\\') ||
                        it.endsWith(
                            suffix = ".part",
                            ignoreCase = true,
                        )
                }
                ?: downloadFileName(track.videoId)
        // A FAILED record, including one degraded from an unknown state, always gets a non-blank
        // reason; other states keep whatever was stored.
        val restoredFailureReason =
            if (restoredState == DownloadState.FAILED) {
                failureReason
                    ?.takeIf { it.isNotBlank() }
                    ?: "DownloadFailed: the earlier failure was not recorded"
            } else {
                failureReason
            }
        // A negative downloaded count clamps to 0 and a negative total becomes unknown, e.g. -5
        // restores as 0.
        return DownloadRecord(
            track = track.toTrack(),
            state = restoredState,
            downloadedBytes = downloadedBytes.coerceAtLeast(0),
            totalBytes = totalBytes?.takeIf { it >= 0 },
            fileName = restoredFileName,
            mimeType = mimeType,
            bitrate = bitrate,
            failureReason = restoredFailureReason,
            updatedAtEpochMs = updatedAtEpochMs,
        )
    }

    companion object {

        /**
         * Stores the enum name, which toRecord reads back with valueOf.
         */
        fun from(record: DownloadRecord) = DownloadRecordDto(
            track = TrackDto.from(record.track),
            state = record.state.name,
            downloadedBytes = record.downloadedBytes,
            totalBytes = record.totalBytes,
            fileName = record.fileName,
            mimeType = record.mimeType,
            bitrate = record.bitrate,
            failureReason = record.failureReason,
            updatedAtEpochMs = record.updatedAtEpochMs,
        )
    }
}
