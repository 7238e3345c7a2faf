package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.error.AllRoadsRefused
import dev.calnonex.offleash.core.error.ContextRejected
import dev.calnonex.offleash.core.error.NetworkFailure
import dev.calnonex.offleash.core.error.NoPlayableStream
import dev.calnonex.offleash.core.error.OffleashException
import dev.calnonex.offleash.core.error.ParseFailure
import dev.calnonex.offleash.core.error.PlayerRefused
import dev.calnonex.offleash.core.model.Track
import java.io.File

/**
 * File-name and state helpers for downloads.
 *
 * downloadFileName(videoId)
 *   Stored file name for a download: [videoId] with every character that is not a letter,
 *   digit, `-` or `_` replaced by `_`, then `.audio`. An empty result becomes `track`.
 *   Only when sanitizing CHANGED something does the name gain a `-xxxxxxxx` hex suffix
 *   taken from the raw id's hash, so two ids that sanitize identically don't share a file.
 *
 * summariseDownloads(records, fileLength)
 *   Summarises the ledger for the downloads screen and the storage readout. The size
 *   sums only DONE records, each contributing `fileLength(record) ?: 0` — [fileLength]
 *   is the caller's file-system lookup so this stays pure and testable, and a record
 *   whose file has vanished contributes zero rather than failing the sum. In-flight
 *   (QUEUED/DOWNLOADING/FAILED) bytes never count.
 *
 * downloadProgressPercent(record)
 *   Live progress for the card: `null` when `totalBytes` is absent or non-positive,
 *   DONE always reads 100, and downloaded bytes clamp into `[0, total]` before the
 *   percentage so an over-reporting server can never paint past the end of the bar.
 *
 * formatDownloadBytes(bytes)
 *   Human-readable size: `0 B` for negatives, plain bytes below 1 KiB, base-1024 units
 *   beyond, an integer at or above 100 of a unit or when the value is whole, otherwise
 *   one decimal place. The unit walk caps at GB.
 *
 * downloadedPlaybackFor(record, downloadsDir)
 *   Whether a track is really playable offline. A record qualifies only when it is DONE,
 *   its file has a positive length, and that length equals `totalBytes` when the record
 *   knows it.
 *
 * tracksToAutoDownload(tracks, records)
 *   Auto-download fan-out over a list: distinct only — repeated video ids are the same
 *   work, first position wins (order preserved). A track is skipped when the ledger
 *   already holds it as QUEUED/DOWNLOADING/DONE; a FAILED or missing record re-queues.
 *
 * downloadFailureReason(error)
 *   Short failure reason for the downloads screen, of the shape
 *   `SimpleName: detail` truncated to [MAX_FAILURE_REASON_CHARS]: for this module's
 *   [OffleashException]s the detail is a plain-language gloss of its diagnosis; for
 *   anything else it is the non-blank message, if any, with URLs redacted.
 */
private const val MAX_FAILURE_REASON_CHARS = 300

private val URL_IN_MESSAGE = Regex("""https?://\S+""")

fun downloadFileName(videoId: String): String {
    // Works per UTF-16 char, so a character outside the BMP, such as an emoji, becomes two
    // underscores.
    val safe = videoId.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("")
    val base = safe.ifEmpty { "track" }
    // Example: "a/b" sanitizes to "a_b" and gains a suffix, while a real "a_b" keeps "a_b.audio".
    // toUInt keeps the hex free of a minus sign. The hex is not zero-padded.
    return if (safe == videoId) {
        "$base.audio"
    } else {
        "$base-${videoId.hashCode().toUInt().toString(16)}.audio"
    }
}

fun partialFileName(fileName: String): String = "$fileName.part"

fun summariseDownloads(
    records: List<DownloadRecord>,
    fileLength: (DownloadRecord) -> Long?,
): DownloadStorageSummary {
    var done = 0
    var queued = 0
    var downloading = 0
    var failed = 0
    var sizeBytes = 0L
    records.forEach { record ->
        when (record.state) {
            DownloadState.QUEUED -> queued++
            DownloadState.DOWNLOADING -> downloading++
            DownloadState.DONE -> {
                done++
                sizeBytes += fileLength(record) ?: 0L
            }
            DownloadState.FAILED -> failed++
        }
    }
    return DownloadStorageSummary(
        sizeBytes,
        done,
        queued,
        downloading,
        failed,
    )
}

fun downloadProgressPercent(record: DownloadRecord): Int? {
    val total = record.totalBytes
    // This also keeps the division below from ever dividing by zero.
    if (total == null || total <= 0L) return null
    if (record.state == DownloadState.DONE) return 100
    val downloaded = record.downloadedBytes.coerceIn(0L, total)
    // Integer division floors: 250 of 1000 gives 25 and 999 of 1000 gives 99, so only DONE reaches
    // 100.
    return ((downloaded * 100L) / total).toInt().coerceIn(0, 100)
}

fun formatDownloadBytes(bytes: Long): String {
    if (bytes < 0L) return "0 B"
    if (bytes < 1024L) return "$bytes B"
    val units = listOf("KB", "MB", "GB")
    // Examples: 1536 gives "1.5 KB", 2048 gives "2 KB" and 150 KiB gives "150 KB". 5 TiB stays in
    // GB as "5120 GB".
    var value = bytes / 1024.0
    var index = 0
    while (value >= 1024.0 && index < units.lastIndex) {
        value /= 1024.0
        index++
    }
    val formatted =
        if (value >= 100.0 || value % 1.0 == 0.0) value.toLong().toString() else "%.1f".format(value)
    return "$formatted ${units[index]}"
}

fun downloadedPlaybackFor(
    record: DownloadRecord?,
    downloadsDir: File,
    fileLength: (File) -> Long? = { file -> if (file.isFile) file.length() else null },
): DownloadedPlayback? {
    // A null record also returns here, since null is not DONE, so record is non-null below.
    if (record?.state != DownloadState.DONE) return null
    val file = File(downloadsDir, record.fileName)
    // The default lookup yields null for a missing path or a directory.
    val size = fileLength(file) ?: return null
    if (size <= 0L) return null
    // A length that differs from the recorded total is treated as not playable.
    record.totalBytes?.let { expected -> if (size != expected) return null }
    return DownloadedPlayback(file = file, mimeType = record.mimeType)
}

fun tracksToAutoDownload(tracks: List<Track>, records: List<DownloadRecord>): List<Track> {
    // If the ledger holds duplicate videoIds, the last record wins.
    val byVideoId = records.associateBy { it.videoId }
    val seen = mutableSetOf<String>()
    return tracks.filter { track ->
        if (!seen.add(track.videoId)) return@filter false
        when (byVideoId[track.videoId]?.state) {
            null, DownloadState.FAILED -> true
            DownloadState.QUEUED, DownloadState.DOWNLOADING, DownloadState.DONE -> false
        }
    }
}

fun downloadFailureReason(error: Throwable): String {
    val detail =
        if (error is OffleashException) {
            plainOffleashDetail(error)
        } else {
            // Redacting first means the length limit applies to the text actually shown.
            error.message?.takeIf { it.isNotBlank() }?.replace(URL_IN_MESSAGE, "[link removed]")
        }
    val reason =
        if (detail == null) error.javaClass.simpleName else "${error.javaClass.simpleName}: $detail"
    return reason.take(MAX_FAILURE_REASON_CHARS)
}

/** Plain-language gloss of a typed diagnosis — the screen/ledger text, not the technical fields. */
private fun plainOffleashDetail(error: OffleashException): String =
    when (error) {
        is AllRoadsRefused ->
            "YouTube refused this track both ways. " +
                "Account road: ${plainOffleashDetail(error.accountError)} " +
                "Anonymous road: ${plainOffleashDetail(error.anonymousError)}"
        is ContextRejected -> "YouTube refused the app's request."
        is PlayerRefused ->
            if (error.reason.contains("LOGIN_REQUIRED", ignoreCase = true)) {
                "YouTube won't play this track without a sign-in."
            } else {
                "YouTube won't play this track."
            }
        is NoPlayableStream -> "no playable stream was served."
        is NetworkFailure -> "the connection failed."
        is ParseFailure -> "YouTube answered in a shape the app doesn't understand."
    }
