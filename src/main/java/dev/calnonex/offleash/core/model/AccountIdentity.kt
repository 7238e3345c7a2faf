package dev.calnonex.offleash.core.model

/** A YouTube Music account.
 *
 *  @param name       display name of the account.
 *  @param authUser   the `authuser` index addressing this account.
 *  @param pageId     set when this is a Brand Account. */
data class AccountIdentity(
    val name: String,
    val email: String?,
    val avatarUrl: String?,
    val authUser: Int,
    val pageId: String?,
    val isSelected: Boolean,
)
