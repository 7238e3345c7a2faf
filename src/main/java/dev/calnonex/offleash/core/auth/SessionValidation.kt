package dev.calnonex.offleash.core.auth

import dev.calnonex.offleash.core.model.AccountIdentity

sealed interface SessionValidation {
    /**
     * The session was confirmed; carries the account identities read for it.
     */
    data class Healthy(val identities: List<AccountIdentity>) : SessionValidation

    /**
     * The session is no longer signed in.
     */
    object NeedsSignIn : SessionValidation

    /**
     * The check could not get an answer. Deliberately distinct from
     * [NeedsSignIn]. [detail] is an optional diagnostic.
     */
    data class Unreachable(val detail: String?) : SessionValidation
}
