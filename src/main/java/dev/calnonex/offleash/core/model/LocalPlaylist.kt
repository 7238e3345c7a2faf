package dev.calnonex.offleash.core.model

/** A playlist kept on the device. [createdAt] is in epoch milliseconds. */
data class LocalPlaylist(
    val id: String,
    val name: String,
    val createdAt: Long,
    val tracks: List<Track>,
)
