package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString

/**
 * App-private JSON store for liked tracks. Mutations apply to the in-memory [StateFlow] under a
 * mutex, then persist to disk in the same critical section so neither update nor persist can
 * interleave with another.
 *
 * Newest-first policy: rows are added to the top and de-duplicated by `videoId`.
 */
class LikedTrackStore(private val file: File) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    @Volatile private var mutated = false

    private val _tracks = MutableStateFlow<List<Track>>(emptyList())
    val tracks: StateFlow<List<Track>> = _tracks.asStateFlow()

    init {
        scope.launch {
            // Skip the load if a mutation already took the lock first; otherwise older disk
            // contents would replace newer state.
            mutex.withLock { if (!mutated) _tracks.value = readFromDisk() }
        }
    }

    private fun readFromDisk(): List<Track> {
        if (!file.exists()) return emptyList()
        val raw = try {
            file.readText()
        } catch (_: Exception) {
            // An unreadable file loads as empty and is overwritten by the next mutation.
            return emptyList()
        }
        val array = storeFileArray(raw, "tracks") ?: return emptyList()
        // Undecodable rows are dropped; distinctBy keeps the first, newest, row per videoId.
        return array.mapNotNull { decodeTrackLenient(it)?.toTrack() }.distinctBy { it.videoId }
    }

    private suspend fun persistLocked(tracks: List<Track>) {
        // Marks the store so a still-pending initial load is skipped.
        mutated = true
        // Memory is updated even when the write below fails.
        _tracks.value = tracks
        withContext(Dispatchers.IO) {
            try {
                file.parentFile?.mkdirs()
                val dto = LikedTracksFile(tracks.map { TrackDto.from(it) })
                writeTextAtomically(file, storeJson.encodeToString(dto))
            } catch (_: Exception) {
                // Persistence is best-effort.
            }
        }
    }

    private suspend fun update(transform: (List<Track>) -> List<Track>) {
        mutex.withLock {
            // If the initial load has not run yet, read disk so the transform cannot persist a
            // list missing stored rows.
            if (_tracks.value.isEmpty() && file.exists()) {
                _tracks.value = readFromDisk()
            }
            persistLocked(transform(_tracks.value))
        }
    }

    /**
     * Put [track] at the top of the list. Any existing row with the same `videoId` is removed
     * first, so re-recording moves the track to the top with its new metadata.
     */
    suspend fun recordLiked(track: Track) = update { current ->
        listOf(track) + current.filterNot { it.videoId == track.videoId }
    }

    /**
     * Remove the row whose `videoId` matches.
     */
    suspend fun removeLiked(videoId: String) = update { current ->
        current.filterNot { it.videoId == videoId }
    }
}
