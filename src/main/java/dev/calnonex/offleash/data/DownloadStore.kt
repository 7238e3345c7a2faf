/*
 * Keeps one registry file's download records in a StateFlow, loaded from JSON when the store is
 * built and rewritten in full after every change. Each mutation takes the lock, builds the next
 * list from the current value and passes it to persistLocked; state changes go through
 * DownloadStateMachine.transition. Loading tolerates damage: bad entries are dropped, duplicates
 * by videoId and by case-insensitive file name are reduced, and any such repair sets
 * loadRecoveredFromCorruption.
 */
package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Registry file inside the app files dir. */
fun downloadRecordsFileIn(filesDir: File): File = File(filesDir, "downloads.json")

/** Managed downloads directory inside the app files dir. */
fun downloadsDirIn(filesDir: File): File = File(filesDir, "downloads")

/** Ignores unknown keys and encodes default values. */
internal val downloadJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Ranks a record among duplicates, lower wins: 0 DONE with its default name, 1 DONE otherwise, 2
 * unfinished with its default name, 3 the rest. This is the same order preferredDownloadRecord
 * applies.
 */
internal fun DownloadRecord.downloadPreferenceTier(): Int {
    val canonical = fileName == downloadFileName(videoId)
    return when {
        state == DownloadState.DONE && canonical -> 0
        state == DownloadState.DONE -> 1
        canonical -> 2
        else -> 3
    }
}

/**
 * Returns the first record of the best tier in list order, e.g. [QUEUED default-named, DONE
 * "a.m4a"] yields the DONE one; first() throws on an empty list.
 */
internal fun List<DownloadRecord>.preferredDownloadRecord(): DownloadRecord =
    firstOrNull { it.state == DownloadState.DONE && it.fileName == downloadFileName(it.videoId) }
        ?: firstOrNull { it.state == DownloadState.DONE }
        ?: firstOrNull { it.fileName == downloadFileName(it.videoId) }
        ?: first()

class DownloadStore(private val file: File) {
    // Set only during loading. It is declared before _records, so its false initializer runs
    // before loadFromDisk sets it.
    var loadRecoveredFromCorruption: Boolean = false
        private set
    // Guards every read-modify-write of _records so concurrent mutations cannot lose each other's
    // changes.
    private val lock = Any()
    private val _records = MutableStateFlow(loadFromDisk())

    val records: StateFlow<List<DownloadRecord>> = _records.asStateFlow()

    // Reads the current snapshot without the lock; loading leaves at most one record per videoId.
    fun recordFor(videoId: String): DownloadRecord? = _records.value.firstOrNull { it.videoId == videoId }

    // Returns an existing record unchanged whatever its state; otherwise appends a QUEUED record
    // and persists it.
    fun enqueueIfAbsent(track: Track, nowMs: Long): DownloadRecord = synchronized(lock) {
        recordFor(track.videoId)?.let { return@synchronized it }
        DownloadRecord(track = track, state = DownloadState.QUEUED, updatedAtEpochMs = nowMs).also { persistLocked(_records.value + it) }
    }

    // Replaces the record with the same videoId in place, keeping list order, or appends a new
    // one.
    fun upsert(record: DownloadRecord) = synchronized(lock) {
        val current = _records.value
        val next = if (current.any { it.videoId == record.videoId }) {
            current.map { if (it.videoId == record.videoId) record else it }
        } else {
            current + record
        }
        persistLocked(next)
    }

    fun transition(
        videoId: String,
        toState: DownloadState,
        downloadedBytes: Long? = null,
        totalBytes: Long? = null,
        clearTotalBytes: Boolean = false,
        mimeType: String? = null,
        bitrate: Int? = null,
        failureReason: String? = null,
        updatedAtEpochMs: Long
    ): DownloadRecord? = synchronized(lock) {
        // An unknown videoId returns null and writes nothing.
        val existing = recordFor(videoId) ?: return@synchronized null
        transitionLocked(
            existing = existing,
            toState = toState,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            clearTotalBytes = clearTotalBytes,
            mimeType = mimeType,
            bitrate = bitrate,
            failureReason = failureReason,
            nowMs = updatedAtEpochMs
        )
    }

    // Compare-and-set on state: if the current state differs from expectedState, nothing is
    // written and null is returned. So of two callers racing from the same state, only the first
    // applies its change.
    fun transitionIfState(
        videoId: String,
        expectedState: DownloadState,
        toState: DownloadState,
        downloadedBytes: Long? = null,
        totalBytes: Long? = null,
        clearTotalBytes: Boolean = false,
        mimeType: String? = null,
        bitrate: Int? = null,
        failureReason: String? = null,
        updatedAtEpochMs: Long
    ): DownloadRecord? = synchronized(lock) {
        val existing = recordFor(videoId) ?: return@synchronized null
        if (existing.state != expectedState) return@synchronized null
        transitionLocked(
            existing = existing,
            toState = toState,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            clearTotalBytes = clearTotalBytes,
            mimeType = mimeType,
            bitrate = bitrate,
            failureReason = failureReason,
            nowMs = updatedAtEpochMs
        )
    }

    // Stricter than transitionIfState: the whole stored record must equal expected. Any change to
    // bytes, timestamp or other fields since expected was read returns null.
    fun transitionIfRecord(
        expected: DownloadRecord,
        toState: DownloadState,
        downloadedBytes: Long? = null,
        totalBytes: Long? = null,
        clearTotalBytes: Boolean = false,
        mimeType: String? = null,
        bitrate: Int? = null,
        failureReason: String? = null,
        updatedAtEpochMs: Long
    ): DownloadRecord? = synchronized(lock) {
        val existing = recordFor(expected.videoId) ?: return@synchronized null
        if (existing != expected) return@synchronized null
        transitionLocked(
            existing = existing,
            toState = toState,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            clearTotalBytes = clearTotalBytes,
            mimeType = mimeType,
            bitrate = bitrate,
            failureReason = failureReason,
            nowMs = updatedAtEpochMs
        )
    }

    // Caller must hold lock. A null downloadedBytes, totalBytes, mimeType or bitrate keeps the
    // existing value, but failureReason is passed as given. clearTotalBytes overrides a supplied
    // total, e.g. totalBytes=500 with clearTotalBytes=true yields null.
    private fun transitionLocked(
        existing: DownloadRecord,
        toState: DownloadState,
        downloadedBytes: Long?,
        totalBytes: Long?,
        clearTotalBytes: Boolean,
        mimeType: String?,
        bitrate: Int?,
        failureReason: String?,
        nowMs: Long
    ): DownloadRecord {
        val updated = DownloadStateMachine.transition(
            record = existing,
            toState = toState,
            downloadedBytes = downloadedBytes ?: existing.downloadedBytes,
            totalBytes = if (clearTotalBytes) null else totalBytes ?: existing.totalBytes,
            mimeType = mimeType ?: existing.mimeType,
            bitrate = bitrate ?: existing.bitrate,
            failureReason = failureReason,
            nowMs = nowMs
        )
        persistLocked(_records.value.map { if (it.videoId == existing.videoId) updated else it })
        return updated
    }

    // Skips the write when nothing would change.
    fun remove(videoId: String) = synchronized(lock) {
        if (_records.value.none { it.videoId == videoId }) return@synchronized
        persistLocked(_records.value.filterNot { it.videoId == videoId })
    }

    // Runs from the _records initializer during construction. A missing file is a normal empty
    // start and does not set the flag.
    private fun loadFromDisk(): List<DownloadRecord> {
        if (!file.exists()) return emptyList()
        val text = try {
            file.readText()
        } catch (_: Exception) {
            loadRecoveredFromCorruption = true
            return emptyList()
        }
        val root = try {
            downloadJson.parseToJsonElement(text) as? JsonObject
        } catch (_: Exception) {
            null
        }
        // Text that is not a JSON object holding a downloads array counts as corruption and yields
        // an empty list.
        val downloads = root?.get("downloads") as? JsonArray
        if (downloads == null) {
            loadRecoveredFromCorruption = true
            return emptyList()
        }
        var corrupt = false
        val undecodableIds = mutableListOf<String>()
        // Each entry is decoded separately, so a bad entry drops only itself.
        val records = downloads.mapNotNull { element ->
            try {
                downloadJson.decodeFromJsonElement(DownloadRecordDto.serializer(), element).toRecord()
            } catch (_: Exception) {
                corrupt = true
                // Remember the id of an undecodable entry so its default file name stays reserved.
                (((element as? JsonObject)?.get("track") as? JsonObject)
                    ?.get("videoId") as? JsonPrimitive)
                    ?.takeIf { it.isString }
                    ?.contentOrNull
                    ?.takeIf(String::isNotBlank)
                    ?.let(undecodableIds::add)
                null
            }
        }
        if (corrupt) loadRecoveredFromCorruption = true
        // First the preferred record per videoId, then the preferred among those sharing a file
        // name ignoring case; the survivors of both rounds form selectedVideoIds.
        val groupedRecords = records.groupBy(DownloadRecord::videoId)
        val selectedVideoIds = groupedRecords.values
            .map { it.preferredDownloadRecord() }
            .groupBy { it.fileName.lowercase(Locale.ROOT) }
            .mapValues { (_, duplicateFiles) -> duplicateFiles.preferredDownloadRecord().videoId }
            .values
            .toSet()
        val normalizedRecords = groupedRecords.values
            .map { it.preferredDownloadRecord() }
            .filter { it.videoId in selectedVideoIds }
        // Holds the names already claimed by winners; each fallback chosen below is added, so no
        // two kept records share a name.
        val usedFileNames = normalizedRecords.mapTo(mutableSetOf()) { it.fileName.lowercase(Locale.ROOT) }
        // Reserves each default file name for its own videoId, including ids from undecodable
        // entries, then the default names held by losing records. putIfAbsent keeps the first
        // owner, so this order decides who owns a name.
        val defaultNameOwner = mutableMapOf<String, String>().apply {
            groupedRecords.keys.forEach { videoId ->
                putIfAbsent(downloadFileName(videoId).lowercase(Locale.ROOT), videoId)
            }
            undecodableIds.forEach { videoId ->
                putIfAbsent(downloadFileName(videoId).lowercase(Locale.ROOT), videoId)
            }
            groupedRecords.values.forEach { group ->
                val winner = group.preferredDownloadRecord()
                if (winner.videoId !in selectedVideoIds) {
                    group.forEach { record ->
                        if (record.fileName.equals(downloadFileName(record.videoId), ignoreCase = true)) {
                            putIfAbsent(record.fileName.lowercase(Locale.ROOT), record.videoId)
                        }
                    }
                }
            }
        }
        // A videoId whose preferred record lost the name contest falls back to its other
        // duplicates, in tier order and then list order. It takes the first one whose name is
        // unused and not reserved for another id; if none qualifies, the id is dropped.
        val finalRecords = groupedRecords.values.mapNotNull { group ->
            val winner = group.preferredDownloadRecord()
            if (winner.videoId in selectedVideoIds) {
                winner
            } else {
                group
                    .withIndex()
                    .sortedWith(compareBy<IndexedValue<DownloadRecord>>({ it.value.downloadPreferenceTier() }, { it.index }))
                    .map { it.value }
                    .firstOrNull { candidate ->
                        val key = candidate.fileName.lowercase(Locale.ROOT)
                        key !in usedFileNames && (defaultNameOwner[key] == null || defaultNameOwner[key] == candidate.videoId)
                    }
                    ?.also { usedFileNames += it.fileName.lowercase(Locale.ROOT) }
            }
        }
        // Fewer records than were decoded means duplicates were merged or dropped.
        if (finalRecords.size != records.size) loadRecoveredFromCorruption = true
        return finalRecords
    }

    // Caller must hold lock. The StateFlow is updated before the write, so observers see the
    // change even if writing fails and the file lags behind until the next successful persist.
    private fun persistLocked(records: List<DownloadRecord>) {
        _records.value = records
        try {
            file.parentFile?.mkdirs()
            writeTextAtomically(file, downloadJson.encodeToString(DownloadsFile.serializer(), DownloadsFile(records.map(DownloadRecordDto::from))))
        } catch (_: Exception) {
            // Write failures are ignored; the in-memory state is kept.
        }
    }
}
