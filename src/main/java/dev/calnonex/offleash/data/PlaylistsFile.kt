/*
 * Root of the stored playlists file; a missing playlists field decodes as an empty list.
 */
package dev.calnonex.offleash.data

import kotlinx.serialization.Serializable

@Serializable
internal data class PlaylistsFile(
    val playlists: List<LocalPlaylistDto> = emptyList(),
)
