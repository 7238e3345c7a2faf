package dev.calnonex.offleash.data

/** Lifecycle of one download record. */
enum class DownloadState { QUEUED, DOWNLOADING, DONE, FAILED }

/**
 * The allowed moves between [DownloadState]s: QUEUED -> DOWNLOADING or FAILED (cancel);
 * DOWNLOADING -> DOWNLOADING (progress), DONE, FAILED or QUEUED; DONE or FAILED -> QUEUED.
 * Any other move is refused with an [IllegalStateException].
 */
object DownloadStateMachine {
    private val allowed = mapOf(
        DownloadState.QUEUED to setOf(DownloadState.DOWNLOADING, DownloadState.FAILED),
        DownloadState.DOWNLOADING to DownloadState.values().toSet(),
        DownloadState.DONE to setOf(DownloadState.QUEUED),
        DownloadState.FAILED to setOf(DownloadState.QUEUED),
    )

    fun transition(
        record: DownloadRecord,
        toState: DownloadState,
        downloadedBytes: Long,
        totalBytes: Long?,
        mimeType: String?,
        bitrate: Int?,
        failureReason: String?,
        nowMs: Long,
    ): DownloadRecord {
        check(toState in allowed.getValue(record.state)) { "download ${record.state} -> $toState is not allowed" }
        return record.copy(
            state = toState,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            mimeType = mimeType,
            bitrate = bitrate,
            failureReason = failureReason,
            updatedAtEpochMs = nowMs,
        )
    }
}

/** A download attempt failed; the message says why, in plain words. */
class DownloadFailed(message: String) : Exception(message)

/** The record this run owned was removed or changed under it; the run backs off. */
class StaleDownloadRun : Exception()

/** Totals for the storage readout: DONE files' bytes and the count per state. */
data class DownloadStorageSummary(
    val sizeBytes: Long,
    val done: Int,
    val queued: Int,
    val downloading: Int,
    val failed: Int,
)
