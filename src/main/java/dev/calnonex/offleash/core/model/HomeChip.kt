package dev.calnonex.offleash.core.model

/**
 * A Home filter chip.
 *
 * @property params   Opaque token sent with [browseId], when present.
 */
data class HomeChip(
    val label: String,
    val browseId: String,
    val params: String?,
)
