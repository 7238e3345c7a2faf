/*
 * Converts local playlists to and from their serializable form, mapping createdAt to
 * createdAtEpochMs and each track through TrackDto.
 */
package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.LocalPlaylist
import kotlinx.serialization.Serializable

/** Serializable twin of [LocalPlaylist], one entry of playlists.json. */
@Serializable
internal data class LocalPlaylistDto(
    val id: String,
    val name: String,
    val createdAtEpochMs: Long = 0L,
    val tracks: List<TrackDto> = emptyList(),
) {
    /**
     * An entry decoded without createdAtEpochMs or tracks falls back to the constructor defaults,
     * so it reads back with createdAt 0 and no tracks.
     */
    fun toPlaylist(): LocalPlaylist = LocalPlaylist(
        id = id,
        name = name,
        createdAt = createdAtEpochMs,
        tracks = tracks.map { it.toTrack() },
    )

    companion object {
        fun from(playlist: LocalPlaylist): LocalPlaylistDto = LocalPlaylistDto(
            id = playlist.id,
            name = playlist.name,
            createdAtEpochMs = playlist.createdAt,
            tracks = playlist.tracks.map { TrackDto.from(it) },
        )
    }
}
