/*
 * Root JSON object that LikedTrackStore writes, holding liked tracks newest first.
 */
package dev.calnonex.offleash.data

import kotlinx.serialization.Serializable

/**
 * The property name matches the "tracks" key LikedTrackStore reads back.
 */
@Serializable
internal data class LikedTracksFile(val tracks: List<TrackDto> = emptyList())
