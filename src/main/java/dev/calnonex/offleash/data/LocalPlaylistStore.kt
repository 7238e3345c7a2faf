package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import java.io.File
import java.util.UUID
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
 * On-device store for the user's local playlists.
 *
 * Playlists live in a single JSON file and surface through [playlists] as a
 * [StateFlow] so observers react to mutations without manual refreshes.
 */
class LocalPlaylistStore(private val file: File) {

    /**
     * SupervisorJob keeps a failed launch from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private val _playlists = MutableStateFlow<List<LocalPlaylist>>(emptyList())
    val playlists: StateFlow<List<LocalPlaylist>> = _playlists.asStateFlow()

    /** Flipped by the first mutation after init so a slow initial disk load
     *  can't overwrite changes the user already made in memory. */
    @Volatile
    private var mutated = false

    init {
        scope.launch { loadFromDisk() }
    }

    /**
     * This takes the same lock as update, so the initial load never interleaves with a mutation.
     */
    private suspend fun loadFromDisk() = mutex.withLock {
        if (!mutated) _playlists.value = readFromDisk()
    }

    private fun readFromDisk(): List<LocalPlaylist> {
        if (!file.exists()) return emptyList()
        val raw = try {
            file.readText()
        } catch (_: Exception) {
            return emptyList()
        }
        // Entries that fail lenient decoding are dropped. For a repeated id, only the first
        // occurrence is kept.
        return storeFileArray(raw, "playlists")
            ?.mapNotNull { entry -> decodePlaylistLenient(entry)?.toPlaylist() }
            ?.distinctBy { it.id }
            ?: emptyList()
    }

    private suspend fun persistLocked(next: List<LocalPlaylist>) {
        // Set before the state changes so that a pending loadFromDisk, queued behind this lock,
        // sees the flag and keeps the in-memory list.
        mutated = true
        // The flow is published before the write, so if the write fails, memory is ahead of the
        // file until the next successful persist.
        _playlists.value = next
        withContext(Dispatchers.IO) {
            try {
                file.parentFile?.mkdirs()
                val dto = PlaylistsFile(playlists = next.map(LocalPlaylistDto::from))
                writeTextAtomically(file, storeJson.encodeToString(dto))
            } catch (_: Exception) {
                // Playlist persistence is best-effort; failures leave the in-memory
                // state intact for the current session.
            }
        }
    }

    private suspend fun update(transform: (List<LocalPlaylist>) -> List<LocalPlaylist>) = mutex.withLock {
        // The init load is launched async; cover the window where the first caller's
        // mutation runs before that load returns. Reading from disk snapshots any
        // playlists saved in prior sessions so this mutation doesn't blow them away.
        if (_playlists.value.isEmpty() && file.exists()) {
            // An empty in-memory list is refilled from the file before transforming, so the
            // mutation builds on what the file holds.
            _playlists.value = readFromDisk()
        }
        persistLocked(transform(_playlists.value))
    }

    suspend fun createPlaylist(name: String): LocalPlaylist {
        val pl = LocalPlaylist(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            createdAt = System.currentTimeMillis(),
            tracks = emptyList(),
        )
        update { it + pl }
        return pl
    }

    suspend fun renamePlaylist(id: String, name: String) = update { list ->
        list.map { if (it.id == id) it.copy(name = name.trim()) else it }
    }

    suspend fun deletePlaylist(id: String) = update { list ->
        list.filterNot { it.id == id }
    }

    /**
     * Adds [track] to the end of the playlist's track list.
     */
    suspend fun addTrack(playlistId: String, track: Track) = update { list ->
        list.map { pl ->
            if (pl.id == playlistId) pl.copy(tracks = pl.tracks + track) else pl
        }
    }

    /**
     * Lands [tracks] in the local playlist named [name].
     *
     * Reuses an existing playlist of the same name, creating one if none exists,
     * and dedupes by videoId within the playlist so tracks already present are
     * not added again.
     *
     * Returns the resulting [ImportLanding] (updated playlist + how many were newly
     * landed vs. skipped as already-present).
     */
    suspend fun importTracks(name: String, tracks: List<Track>): ImportLanding {
        var landing: ImportLanding? = null
        update { list ->
            val trimmed = name.trim()
            // The exact trimmed name is matched, and the first playlist with that name wins.
            val existing = list.firstOrNull { it.name == trimmed }
            val target = existing
                ?: LocalPlaylist(
                    id = UUID.randomUUID().toString(),
                    name = trimmed,
                    createdAt = System.currentTimeMillis(),
                    tracks = emptyList(),
                )
            val present = target.tracks.mapTo(mutableSetOf()) { it.videoId }
            // Set.add returns false for an ID already seen, so this also drops repeats within the
            // incoming batch. Example: the playlist holds [a] and the import is [a, b, b], so
            // fresh is [b], with 1 landed and 2 skipped.
            val fresh = tracks.filter { present.add(it.videoId) } // add(...) is false if seen
            val updated = target.copy(tracks = target.tracks + fresh)
            landing = ImportLanding(
                updated,
                fresh.size,
                tracks.size - fresh.size,
            )
            if (existing == null) list + updated
            else list.map { if (it.id == target.id) updated else it }
        }
        // The landing is assigned inside the transform, which update runs under the lock before
        // returning.
        return checkNotNull(landing)
    }

    suspend fun removeTrack(playlistId: String, videoId: String) = update { list ->
        list.map {
            // Every row with this videoId is removed, not only the first.
            if (it.id != playlistId) it
            else it.copy(tracks = it.tracks.filterNot { t -> t.videoId == videoId })
        }
    }

    /**
     * Removes the track at [index] of playlist [playlistId]; does nothing when
     * [index] is out of range or the row there no longer matches the expected
     * track or [expectedVideoId].
     */
    suspend fun removeTrackAt(playlistId: String, index: Int) =
        update { removingRowAt(it, playlistId, index, expectedVideoId = null, expectedTrack = null) }

    suspend fun removeTrackAt(playlistId: String, index: Int, expectedVideoId: String) =
        update { removingRowAt(it, playlistId, index, expectedVideoId, expectedTrack = null) }

    suspend fun removeTrackAt(playlistId: String, index: Int, expectedTrack: Track) =
        update { removingRowAt(it, playlistId, index, expectedVideoId = null, expectedTrack = expectedTrack) }

    private fun removingRowAt(
        rows: List<LocalPlaylist>,
        playlistId: String,
        index: Int,
        expectedVideoId: String?,
        expectedTrack: Track?,
    ): List<LocalPlaylist> {
        // The bounds check comes before the indexing, so tracks[index] is read only for a valid
        // index. When expectedTrack is given, it takes precedence over expectedVideoId.
        return rows.map { playlist ->
            if (
                playlist.id != playlistId ||
                index !in playlist.tracks.indices ||
                (expectedTrack != null && playlist.tracks[index] != expectedTrack) ||
                (expectedTrack == null && expectedVideoId != null && playlist.tracks[index].videoId != expectedVideoId)
            ) {
                playlist
            } else {
                playlist.copy(tracks = playlist.tracks.toMutableList().apply { removeAt(index) })
            }
        }
    }

    suspend fun moveTrack(playlistId: String, fromIndex: Int, toIndex: Int) =
        update { movingRow(it, playlistId, fromIndex, toIndex, expectedVideoId = null, expectedTrack = null) }

    suspend fun moveTrack(playlistId: String, fromIndex: Int, toIndex: Int, expectedVideoId: String) =
        update { movingRow(it, playlistId, fromIndex, toIndex, expectedVideoId, expectedTrack = null) }

    suspend fun moveTrack(playlistId: String, fromIndex: Int, toIndex: Int, expectedTrack: Track) =
        update { movingRow(it, playlistId, fromIndex, toIndex, expectedVideoId = null, expectedTrack = expectedTrack) }

    private fun movingRow(
        rows: List<LocalPlaylist>,
        playlistId: String,
        fromIndex: Int,
        toIndex: Int,
        expectedVideoId: String?,
        expectedTrack: Track?,
    ): List<LocalPlaylist> {
        return rows.map { pl ->
            if (pl.id != playlistId) {
                pl
            } else {
                val tracks = pl.tracks.toMutableList()
                // A same-index move leaves the list unchanged.
                if (
                    fromIndex in tracks.indices &&
                    toIndex in tracks.indices &&
                    fromIndex != toIndex &&
                    (expectedTrack?.let { tracks[fromIndex] == it }
                        ?: expectedVideoId?.let { tracks[fromIndex].videoId == it }
                        ?: true)
                ) {
                    // toIndex is applied after the removal. Example: [a, b, c, d] moved from 0 to
                    // 2 becomes [b, c, a, d].
                    val moved = tracks.removeAt(fromIndex)
                    tracks.add(toIndex, moved)
                }
                pl.copy(tracks = tracks)
            }
        }
    }
}
