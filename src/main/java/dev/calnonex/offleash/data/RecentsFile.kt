/*
 * Serialisable root object for the recents file; an absent tracks field decodes as empty.
 */
package dev.calnonex.offleash.data

import kotlinx.serialization.Serializable

@Serializable
internal data class RecentsFile(val tracks: List<TrackDto> = emptyList())
