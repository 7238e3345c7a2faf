package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.StreamInfo
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.playback.QualityPreference
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Orchestrates real track downloads. A download resolves a fresh stream,
 * fetches it in fixed-size chunks ([ChunkFetcher]) into a `.part` file,
 * verifies the written length against the stream's content-length, commits
 * the file, and transitions the job to DONE.
 *
 * Every attempt starts from an empty `.part` file; a partial download is not
 * resumed.
 *
 * [enqueue] dedupes per track: an already-downloading/queued/completed track
 * is never fetched twice, and per videoId a single coroutine runs at a time.
 *
 * @param resolveStream returns a freshly resolved [StreamInfo] for a track at
 *        the quality from [qualityProvider]; it is resolved again on every
 *        attempt.
 */
class DownloadManager(
    val store: DownloadStore,
    private val downloadsDir: File,
    private val resolveStream: (Track, QualityPreference) -> StreamInfo,
    private val fetcher: ChunkFetcher,
    private val qualityProvider: () -> QualityPreference = { QualityPreference.HIGH },
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val chunkBytes: Long = DownloadChunkPlanner.DEFAULT_CHUNK_BYTES,
    /** Injectable clock for the transition timestamp (tests pin it). */
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    val records: StateFlow<List<DownloadRecord>> = store.records

    // videoId -> live download coroutine (dedupe) — per-id:
    // • `jobs[id]` is the liveness truth: launchJob registers under the lock
    //   BEFORE the coroutine body runs, so a following isJobActive always sees
    //   a job until invokeOnCompletion removes it.
    // • This map is orchestration (the coroutines, dedupe, cancel), not
    //   persisted data.
    private val jobs = LinkedHashMap<String, Job>()
    // • withLock on runDownload only. enqueue stays NON-suspending: it only
    //   mutates state and launches; the suspending work is fenced here, so two
    //   runs for one videoId can never interleave their `.part` chunk writes.
    private val runMutex = Mutex()

    init {
        // Anything persisted as DOWNLOADING/DONE by a dead process must be
        // reconciled against what is actually on disk, otherwise progress lies.
        for (record in store.records.value) {
            when (record.state) {
                DownloadState.DOWNLOADING -> {
                    // No coroutine survives process death: drop the half-written
                    // .part (the byte progress it represented is gone with it)
                    // and make the job re-runnable instead of failed/stuck.
                    File(downloadsDir, partialFileName(record.fileName)).deleteQuietly()
                    store.transition(
                        record.videoId,
                        DownloadState.QUEUED,
                        downloadedBytes = 0L,
                        clearTotalBytes = true,
                        updatedAtEpochMs = nowMs(),
                    )
                }
                DownloadState.DONE -> {
                    val file = File(downloadsDir, record.fileName)
                    // A zero-length file never counts as intact. With no recorded total, any
                    // non-empty file passes.
                    val intact = file.isFile && file.length() > 0 &&
                        (record.totalBytes == null || file.length() == record.totalBytes)
                    // Unlike the DOWNLOADING case, totalBytes is kept here.
                    if (!intact) {
                        // Audio corrupt or missing from disk — must not report
                        // "downloaded" for a play that would fail. Re-queue
                        // instead of deleting the record so the track is
                        // fetched again.
                        store.transition(
                            record.videoId,
                            DownloadState.QUEUED,
                            downloadedBytes = 0L,
                            updatedAtEpochMs = nowMs(),
                        )
                    }
                }
                else -> Unit
            }
        }
        // Runs after the reconcile loop and before any job is launched. At that point no runner is
        // writing, so every .part is an orphan. Sweeping after the launches could delete a live
        // runner's scratch file mid-write.
        sweepOrphanFiles()
        // Resume whatever was queued when the process last died.
        for (record in store.records.value.filter { it.state == DownloadState.QUEUED }) {
            launchJob(record.track)
        }
    }

    /**
     * Delete on-disk audio and `.part` leftovers not owned by any store
     * record. `.part` files are always swept: every job remaining here is
     * freshly QUEUED. No-op when the downloads dir does not exist yet; errors
     * are swallowed — a sweep failure must never block startup.
     */
    private fun sweepOrphanFiles() {
        try {
            // Names are compared lowercased, so tracked audio is kept regardless of case.
            val tracked = store.records.value
                .map { it.fileName.lowercase() }
                .toSet()
            // listFiles returns null when the directory is missing or unreadable.
            downloadsDir.listFiles()?.forEach { file ->
                val name = file.name
                // Only .part and untracked .audio files are removed. Files with any other name are
                // kept.
                val isOrphan = name.endsWith(".part", ignoreCase = true) ||
                    (name.endsWith(".audio", ignoreCase = true) &&
                        name.lowercase() !in tracked)
                if (isOrphan) file.deleteQuietly()
            }
        } catch (_: Exception) {
            // best-effort
        }
    }

    /** Enqueues [track] for download unless it is already active or completed. */
    fun enqueue(track: Track) {
        val existing = store.recordFor(track.videoId)
        when (existing?.state) {
            // Completed: the on-disk file backs the shelf entry; never re-fetch.
            DownloadState.DONE -> return
            // Already in flight: dedupe, but a QUEUED record whose coroutine
            // is gone must still get a fresh runner — otherwise a track
            // enqueued right before a crash is Pending forever.
            DownloadState.DOWNLOADING, DownloadState.QUEUED -> {
                if (isJobActive(track.videoId)) return
                // A DOWNLOADING record with no live job is not returned here. It falls through to
                // the re-queue below, which resets its bytes.
                if (existing.state == DownloadState.QUEUED) {
                    launchJob(existing.track)
                    return
                }
            }
            // New job, or a FAILED one being manually retried.
            else -> Unit
        }
        val record = if (existing == null) {
            store.enqueueIfAbsent(track, nowMs())
        } else {
            // A null transition means the record vanished after recordFor. No job is launched in
            // that case.
            store.transition(
                track.videoId,
                DownloadState.QUEUED,
                downloadedBytes = 0L,
                clearTotalBytes = true,
                updatedAtEpochMs = nowMs(),
            ) ?: return // raced with delete() — no revival
        }
        launchJob(record.track)
    }

    /**
     * Enqueues every track in [tracks] that is not already active or done and
     * is not inside the FAILED auto-retry cooldown (see
     * [FAILED_AUTO_RETRY_COOLDOWN_MS]). Used by the auto-download pass.
     * Returns the subset of [tracks] that was selected for enqueueing, at most
     * [MAX_AUTO_DOWNLOADS_PER_RUN] of them.
     */
    fun enqueueMissing(tracks: List<Track>): List<Track> {
        // The clock is sampled once for the whole pass.
        val now = nowMs()
        val candidates = tracksToAutoDownload(tracks, store.records.value)
            // FAILED within the cooldown window is off the auto lane: a
            // deterministic failure must not retry every pass.
            .filter { track ->
                val record = store.recordFor(track.videoId)
                // A record with no match is not filtered out. For example, a record that went
                // FAILED 2 hours ago has 7,200,000 < 21,600,000 ms elapsed, so it is skipped.
                !(record?.state == DownloadState.FAILED &&
                    now - record.updatedAtEpochMs < FAILED_AUTO_RETRY_COOLDOWN_MS)
            }
        // Cap each pass; the surplus is picked up by later passes.
        val selected = candidates.take(MAX_AUTO_DOWNLOADS_PER_RUN)
        // enqueue may still return without launching, for example when a live job already exists.
        selected.forEach { enqueue(it) }
        return selected
    }

    /**
     * Deletes every download at once (the settings screen's "delete all").
     * Cancels the active runners first, then removes each record and clears
     * the downloads dir.
     */
    fun deleteAll() {
        // Copy under the lock, cancel outside it: a runner's invokeOnCompletion
        // also takes the lock and removes from the map.
        val activeIds = synchronized(jobs) { jobs.keys.toList() }
        // Each id is removed and cancelled separately. A runner that finished in between has
        // already unmapped itself, so remove returns null and nothing is cancelled.
        activeIds.forEach { id -> synchronized(jobs) { jobs.remove(id) }?.cancel() }
        // Records are removed only after the cancels, so a runner still mid-chunk loses its record
        // and backs off.
        store.records.value.map { it.videoId }.forEach { store.remove(it) }
        // After a full store wipe every file left in the dir is an orphan.
        try {
            downloadsDir.listFiles()?.forEach { it.deleteQuietly() }
        } catch (_: Exception) {
            // best-effort cleanup
        }
    }

    /** Removes a download, cancels its job, and deletes its files on disk. */
    fun delete(videoId: String) {
        // The job is unmapped before it is cancelled, so the runner's owner check fails right
        // away.
        synchronized(jobs) { jobs.remove(videoId) }?.cancel()
        val record = store.recordFor(videoId)
        // The store forgets the track FIRST: once it is gone, a downloader that
        // slipped past the cancel and tries to commit finds no record and backs
        // off. Deleting the files before this would let a late commit leave an
        // orphan on disk.
        store.remove(videoId)
        if (record != null) {
            File(downloadsDir, record.fileName).deleteQuietly()
            File(downloadsDir, partialFileName(record.fileName)).deleteQuietly()
        }
    }

    /**
     * Cancels the job for [videoId]. A record that is still QUEUED enters
     * [DownloadState.FAILED] so a later user tap can retry it; a job that
     * already moved on is left to its runner.
     */
    fun cancel(videoId: String) {
        // The map entry is left in place; invokeOnCompletion removes it. A DOWNLOADING record is
        // not touched here. Its runner sees the failed owner check and records FAILED itself.
        synchronized(jobs) { jobs[videoId] }?.cancel()
        store.transitionIfState(
            videoId,
            DownloadState.QUEUED,
            DownloadState.FAILED,
            downloadedBytes = 0L,
            failureReason = "Download was cancelled",
            updatedAtEpochMs = nowMs(),
        )
    }

    /**
     * The local file the player plays when [videoId] has a completed download,
     * or null when not downloaded — in which case the caller streams as before.
     */
    fun downloadedPlayback(videoId: String): DownloadedPlayback? =
        downloadedPlaybackFor(store.recordFor(videoId), downloadsDir)

    /**
     * The on-disk length of a persisted download, or null when its audio file
     * is missing.
     */
    fun fileLength(record: DownloadRecord): Long? {
        val file = File(downloadsDir, record.fileName)
        // A path that exists but is not a regular file also counts as missing.
        return if (file.isFile) file.length() else null
    }

    /**
     * On-disk storage the settings screen reports: per-record audio file
     * lengths via [summariseDownloads].
     */
    fun storageSummary(): DownloadStorageSummary =
        summariseDownloads(store.records.value) { record -> fileLength(record) }

    private fun launchJob(track: Track) {
        synchronized(jobs) {
            val existing = jobs[track.videoId]
            // A finished job that is still mapped, because its completion handler has not run yet,
            // does not block a new launch.
            if (existing != null && existing.isActive) return
            // LAZY: the job is registered BEFORE it starts, so even the
            // straight-line completion of runDownload can never finish — and
            // remove itself from jobs — before it is registered.
            // `lateinit` because the body refers to its own job.
            lateinit var job: Job
            job = scope.launch(start = CoroutineStart.LAZY) {
                // Never two runners on one .part at once.
                runMutex.withLock {
                    runDownload(track) {
                        // The owner check is the job being active and still the one mapped under
                        // its id. Because delete() and deleteAll() unmap before they cancel, a
                        // runner that has been unmapped or replaced reads as cancelled at its next
                        // check, even before the cancellation reaches it.
                        job.isActive && synchronized(jobs) { jobs[track.videoId] } === job
                    }
                }
            }
            jobs[track.videoId] = job
            // Only reached once the job is complete, so this removal can never
            // precede the registration above. The identity check tolerates a
            // delete-then-re-enqueue that installed a newer job under the same id.
            job.invokeOnCompletion {
                synchronized(jobs) {
                    if (jobs[track.videoId] === job) jobs.remove(track.videoId)
                }
            }
            job.start()
        }
    }

    private fun isJobActive(videoId: String): Boolean =
        synchronized(jobs) { jobs[videoId]?.isActive == true }

    /**
     * Downloads [track] to completion (or failure). Blocking — runs on IO.
     * Returns the DONE or FAILED record this run ended with, or null when the
     * record was removed or taken over by another run.
     */
    internal fun runDownload(track: Track, isActive: () -> Boolean = { true }): DownloadRecord? {
        val videoId = track.videoId
        val currentRecord = store.recordFor(videoId)
        // A completed download returns before any file is deleted.
        if (currentRecord?.state == DownloadState.DONE) return currentRecord

        // An existing record keeps its file name, so the store and the disk stay paired.
        val fileName = currentRecord?.fileName ?: downloadFileName(videoId)
        val finalFile = File(downloadsDir, fileName)
        val partFile = File(downloadsDir, partialFileName(fileName))
        // Fresh fetch of the whole file: a stale .part or final file from an
        // earlier run is never trusted.
        partFile.deleteQuietly()
        finalFile.deleteQuietly()

        // Every persisted transition goes through the holder below: a lost
        // record means delete() removed it under us (the cancel/delete races
        // are expected) — the job then backs off and drops its `.part`.
        val record = Ref.ObjectRef<DownloadRecord?>().apply {
            // A missing record is created, so a direct call without enqueue still has a record to
            // own.
            element = currentRecord ?: store.enqueueIfAbsent(track, nowMs())
        }

        // The failure is captured in a local and handled after the try.
        val failure: Exception = try {
            // A record in any other state, such as FAILED on a retry, is first moved back to
            // QUEUED. The DOWNLOADING transition then always starts from QUEUED or DOWNLOADING.
            if (record.element!!.state !in listOf(
                    DownloadState.QUEUED,
                    DownloadState.DOWNLOADING,
                )
            ) {
                transitionOwned(
                    record,
                    DownloadState.QUEUED,
                    downloadedBytes = 0L,
                    clearTotalBytes = true,
                )
            }
            transitionOwned(
                record,
                DownloadState.DOWNLOADING,
                downloadedBytes = 0L,
                clearTotalBytes = true,
            )
            // This is checked before resolving, so a cancelled job makes no network call.
            if (!isActive()) throw DownloadFailed("Download was cancelled")

            val stream = resolveStream(track, qualityProvider())
            // contentLength may be null here. In that case the record keeps no total until the
            // probe below fills it in.
            transitionOwned(
                record,
                DownloadState.DOWNLOADING,
                totalBytes = stream.contentLength,
                mimeType = stream.mimeType,
                bitrate = stream.bitrate,
            )

            // The declared length is used first, then a probe. When neither gives a size, the
            // chunks cannot be checked and the attempt fails.
            val total = stream.contentLength
                ?: fetcher.probeTotalBytes(stream.url)
                ?: throw DownloadFailed(
                    "YouTube did not say how big this track's file is, so it cannot be downloaded in checked pieces.",
                )
            // A zero or negative size is rejected before any range is planned.
            if (total <= 0L) {
                throw DownloadFailed("YouTube reported an empty file for this track.")
            }
            transitionOwned(
                record,
                DownloadState.DOWNLOADING,
                totalBytes = total,
                mimeType = stream.mimeType,
                bitrate = stream.bitrate,
            )

            downloadsDir.mkdirs()
            var downloadedBytes = 0L
            partFile.outputStream().use { out ->
                for (range in DownloadChunkPlanner.plan(total, chunkBytes)) {
                    // Cancellation is checked once per chunk, so a cancel takes effect after at
                    // most one chunk of chunkBytes (1,048,576 by default).
                    if (!isActive()) throw DownloadFailed("Download was cancelled")
                    val bytes = fetcher.fetchRange(stream.url, range)
                    val expected = DownloadChunkPlanner.windowSize(range)
                    // Any short or long chunk fails the whole attempt. No single range is retried.
                    if (bytes.size.toLong() != expected) {
                        throw DownloadFailed(
                            "the stream sent ${bytes.size} bytes for a $expected-byte range",
                        )
                    }
                    out.write(bytes)
                    downloadedBytes += bytes.size
                    // One store transition is written per chunk, and progress is reported in whole
                    // chunks.
                    transitionOwned(
                        record,
                        DownloadState.DOWNLOADING,
                        downloadedBytes = downloadedBytes,
                        totalBytes = total,
                        mimeType = stream.mimeType,
                        bitrate = stream.bitrate,
                    )
                }
                out.flush()
                try {
                    // A failed sync is ignored. The length check below still guards the commit.
                    out.fd.sync() // durability across process death
                } catch (_: Exception) {
                }
            }

            // Completion verification: the file is exactly the declared length
            // before it is trusted.
            if (!isActive()) throw DownloadFailed("Download was cancelled")
            // A missing file reads as -1, which can never match the positive total.
            val partLength = if (partFile.isFile) partFile.length() else -1L
            if (partLength != total) {
                throw DownloadFailed(
                    "the downloaded file came to $partLength bytes, not the expected $total",
                )
            }
            // renameTo reports failure as false rather than throwing, and the copy then replaces
            // any existing target.
            if (!partFile.renameTo(finalFile)) {
                // Rare (cross-volume); fall back to an explicit copy.
                partFile.copyTo(finalFile, overwrite = true)
                partFile.deleteQuietly()
            }
            // The store is read again after the file is in place. A removed record deletes the
            // file. A DONE record means another run already committed it. Any state other than
            // DOWNLOADING means this run lost ownership.
            val currentAtCompletion = store.recordFor(videoId)
            if (currentAtCompletion == null) {
                finalFile.deleteQuietly()
                return null
            }
            if (currentAtCompletion.state == DownloadState.DONE) return currentAtCompletion
            if (currentAtCompletion.state != DownloadState.DOWNLOADING) {
                finalFile.deleteQuietly()
                return null
            }
            // The timestamp is taken before the last cancellation check, so the DONE time never
            // includes the commit itself.
            val doneAt = nowMs()
            if (!isActive()) throw DownloadFailed("Download was cancelled")
            // The commit only succeeds from DOWNLOADING, so a concurrent cancel, delete or
            // re-enqueue wins over this commit.
            val committed = store.transitionIfState(
                videoId,
                DownloadState.DOWNLOADING,
                DownloadState.DONE,
                downloadedBytes = total,
                totalBytes = total,
                mimeType = stream.mimeType,
                bitrate = stream.bitrate,
                updatedAtEpochMs = doneAt,
            )
            if (committed != null) return committed
            val current = store.recordFor(videoId)
            when {
                current == null -> finalFile.deleteQuietly()
                current.state == DownloadState.DONE -> return current
                else -> finalFile.deleteQuietly()
            }
            return null
        } catch (_: StaleDownloadRun) {
            // delete() removed the record mid-download: drop the scratch file.
            partFile.deleteQuietly()
            return null
        } catch (e: Exception) {
            // The StaleDownloadRun catch is listed before this generic one, so a lost record backs
            // off silently instead of being recorded as FAILED.
            e
        }

        // A stale `.part` is not resumable progress; keeping it beside FAILED
        // disagrees with the store's byte reset. A later retry starts from a
        // clean scratch file above.
        partFile.deleteQuietly()
        val current = store.recordFor(videoId)
        if (current == null) {
            finalFile.deleteQuietly()
            return null
        }
        // Only commit FAILED if this job still owns the transition; a user cancel,
        // a replacement enqueue, or a delete/re-enqueue may have moved on while the
        // network fetch was in progress.
        if (current.state != DownloadState.DOWNLOADING) {
            if (current.state != DownloadState.DONE) finalFile.deleteQuietly()
            return current.takeIf { it.state == DownloadState.DONE }
        }
        finalFile.deleteQuietly()
        // If the FAILED commit loses its race, a DONE record is still returned. Any other outcome
        // returns null.
        return store.transitionIfState(
            videoId,
            DownloadState.DOWNLOADING,
            DownloadState.FAILED,
            downloadedBytes = 0L,
            failureReason = downloadFailureReason(failure),
            updatedAtEpochMs = nowMs(),
        ) ?: store.recordFor(videoId)?.takeIf { it.state == DownloadState.DONE }
    }

    /**
     * Runs one store transition for a download job that may lose its record to
     * [delete]. A null result (record gone) raises [StaleDownloadRun], which
     * unwinds [runDownload]'s happy path to the back-off, so a cancelled job can
     * never persist or resurrect an entry for a removed track.
     */
    private fun transitionOwned(
        ownedRecord: Ref.ObjectRef<DownloadRecord?>,
        toState: DownloadState,
        downloadedBytes: Long? = null,
        totalBytes: Long? = null,
        clearTotalBytes: Boolean = false,
        mimeType: String? = null,
        bitrate: Int? = null,
    ): DownloadRecord {
        // Each transition is a compare-and-set against the last record this run wrote. Storing the
        // result back keeps the next expected value current. A null result means the record was
        // removed or changed under this run.
        val owned = ownedRecord.element ?: throw StaleDownloadRun()
        val updated = store.transitionIfRecord(
            expected = owned,
            toState = toState,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            clearTotalBytes = clearTotalBytes,
            mimeType = mimeType,
            bitrate = bitrate,
            updatedAtEpochMs = nowMs(),
        ) ?: throw StaleDownloadRun()
        ownedRecord.element = updated
        return updated
    }

    // delete() returning false is ignored, just like an exception.
    private fun File.deleteQuietly() {
        try {
            if (exists()) delete()
        } catch (_: Exception) {
            // best-effort cleanup; never crash the download job over storage
        }
    }

    // 21,600,000 ms is 6 × 3,600 × 1,000.
    companion object {
        // How long a FAILED download stays off the auto-download lane (six hours).
        const val FAILED_AUTO_RETRY_COOLDOWN_MS = 21_600_000L

        // Cap on how many tracks one auto-download pass enqueues.
        const val MAX_AUTO_DOWNLOADS_PER_RUN = 50
    }
}
