package dev.calnonex.offleash.core.error

/**
 * YouTube Music could not be reached. [networkDetail], when not blank, is appended to the
 * message so it says *why* the request failed, not just that it did.
 */
class NetworkFailure(val networkDetail: String?) : OffleashException(
    "Couldn't reach YouTube Music — check your connection." +
        (networkDetail?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""),
    null
)
