package dev.calnonex.offleash.core.auth

import dev.calnonex.offleash.core.model.AccountIdentity

/**
 * Outcome of looking up the identities behind an account.
 *
 * [Rejected.httpStatus] is carried as a number and NEVER condensed into a
 * boolean, so callers can tell different refusals apart.
 */
sealed interface IdentityLookup {
    /** The identities that were found. */
    data class Found(
        val identities: List<AccountIdentity>,
        val shapeSummary: String? = null,
    ) : IdentityLookup

    /** The lookup was refused with this HTTP status. */
    data class Rejected(val httpStatus: Int) : IdentityLookup

    /** Any other failure, with an optional detail. */
    data class Failed(val detail: String?) : IdentityLookup
}
