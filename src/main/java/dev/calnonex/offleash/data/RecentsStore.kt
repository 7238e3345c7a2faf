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

/**
 * Recently-played track store, newest first: de-dupes by videoId, caps at [MAX_RECENTS],
 * swallows I/O errors, reads the file on cold start and serialises its own writes.
 */
class RecentsStore(val file: File) {
    /**
     * Set by the first recorded play so the cold-start read never overwrites newer in-memory
     * state.
     */
    @Volatile private var mutated = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    private val _recents = MutableStateFlow<List<Track>>(emptyList())
    val recentsFlow: StateFlow<List<Track>> = _recents.asStateFlow()
    fun recents() = recentsFlow

    init {
        // Cold-start read, serialised with recordPlayed so a play recorded before the
        // read lands wins outright.
        scope.launch {
            mutex.withLock { if (!mutated) _recents.value = readFromDisk() }
        }
    }

    private fun readFromDisk(): List<Track> {
        if (!file.exists()) return emptyList()
        // A missing, unreadable or malformed file yields an empty list rather than an error.
        val text = try { file.readText() } catch (_: Exception) { return emptyList() }
        val array = storeFileArray(text, "tracks") ?: return emptyList()
        return array
            .mapNotNull { decodeTrackLenient(it)?.toTrack() }
            .distinctBy { it.videoId }
            .take(MAX_RECENTS)
    }

    /**
     * De-dupes (newest entry wins its slot), caps at [MAX_RECENTS] and persists. The in-memory
     * list updates before the disk write; the disk write is best-effort.
     */
    suspend fun recordPlayed(track: Track) {
        mutex.withLock {
            mutated = true
            // A play recorded before the cold-start read ran loads the file first, so earlier
            // history isn't replaced by a one-track list.
            if (_recents.value.isEmpty() && file.exists()) {
                _recents.value = readFromDisk()
            }
            // Example: [A, B, C] plus B gives [B, A, C]; a 51st distinct track drops the oldest.
            val updated = (listOf(track) + _recents.value.filterNot { it.videoId == track.videoId })
                .take(MAX_RECENTS)
            _recents.value = updated
            // Writing inside the lock keeps disk writes in the same order as in-memory updates.
            withContext(Dispatchers.IO) {
                try {
                    file.parentFile?.mkdirs()
                    storeJson.encodeToString(RecentsFile.serializer(), RecentsFile(updated.map(TrackDto::from))).let {
                        writeTextAtomically(file, it)
                    }
                } catch (_: Exception) {
                    // In-memory state is already updated for this app session; persistence is best-effort.
                }
            }
        }
    }

    companion object { const val MAX_RECENTS = 50 }
}
