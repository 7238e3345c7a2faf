package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.LocalPlaylist

/** Result of an import: the target playlist and how many tracks were added or already present. */
data class ImportLanding(
    val playlist: LocalPlaylist,
    val addedCount: Int,
    val alreadyHadCount: Int,
)
