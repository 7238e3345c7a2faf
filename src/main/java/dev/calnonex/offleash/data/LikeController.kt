/*
 * Tracks which videos are liked, seeding an in-memory map from preferences and publishing it as a
 * StateFlow. toggle updates the map under a lock and writes the whole liked set back to
 * preferences. When both a store and a scope were supplied, it also records or removes the track
 * in that store on a coroutine; otherwise likes live only in preferences.
 */
package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.playback.LikeUiState
import dev.calnonex.offleash.playback.likeToggleSucceeded
import dev.calnonex.offleash.playback.optimisticLikeToggle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LikeController(
    private val preferences: AppPreferences,
    private val likedTrackStore: LikedTrackStore? = null,
    private val scope: CoroutineScope? = null,
) {
    private val _states = MutableStateFlow<Map<String, LikeUiState>>(
        preferences.localLikedVideoIds().associateWith { LikeUiState(liked = true) },
    )
    val states: StateFlow<Map<String, LikeUiState>> = _states.asStateFlow()

    /**
     * Guards every read-modify-write of _states, so two concurrent toggles cannot read the same
     * map and lose one update.
     */
    private val intentLock = Any()

    /**
     * A video missing from the map falls back to the preferences set, so a like saved there reads
     * as liked before it is ever toggled.
     */
    fun stateFor(videoId: String): LikeUiState =
        _states.value[videoId]
            ?: if (preferences.localLikedVideoIds().contains(videoId)) {
                LikeUiState(liked = true)
            } else {
                LikeUiState(liked = false)
            }

    fun isLiked(videoId: String): Boolean = stateFor(videoId).liked

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun clearError() {
        _error.value = null
    }

    fun toggle(track: Track) {
        val optimistic =
            synchronized(intentLock) {
                val current = stateFor(track.videoId)
                val next = optimisticLikeToggle(current)
                val normalized = likeToggleSucceeded(next)
                // The map is replaced with a copy holding the new entry rather than mutated, so
                // StateFlow collectors receive a new value.
                _states.value = _states.value + (track.videoId to normalized)
                normalized
            }
        persistLikeState()
        val store = likedTrackStore
        val storeScope = scope
        if (store != null && storeScope != null) {
            storeScope.launch {
                // The store follows the state decided under the lock rather than a fresh read.
                if (optimistic.liked) {
                    store.recordLiked(track)
                } else {
                    store.removeLiked(track.videoId)
                }
            }
        }
    }

    /**
     * Caches [track] metadata in the liked store if it is locally liked.
     */
    fun rememberLikedTrack(track: Track) {
        // Checks preferences rather than the map, which matches it because toggle persists before
        // returning.
        if (!preferences.localLikedVideoIds().contains(track.videoId)) return
        val store = likedTrackStore ?: return
        scope?.launch {
            store.recordLiked(track)
        }
    }

    private fun persistLikeState() {
        // The write stays under the lock too, so an older snapshot cannot land after a newer one.
        synchronized(intentLock) {
            val snapshot =
                _states.value
                    .filterValues { it.liked }
                    .keys
            // Only liked ids are saved: {a: liked, b: not liked} stores {a}. The YTM-seeded subset
            // is kept, less any id that is no longer liked.
            preferences.setLikedState(
                localIds = snapshot,
                seededIds = preferences.seededLikedVideoIds() intersect snapshot,
            )
        }
    }
}
