package dev.calnonex.offleash.core.error

/**
 * A typed failure of a YouTube Music call. Sealed, so a `when` over it names every diagnosis.
 */
sealed class OffleashException(message: String, cause: Throwable?) : Exception(message, cause)

/** The response could not be read in the expected shape; [detail] says what was wrong. */
class ParseFailure(val detail: String) : OffleashException(
    "YouTube answered in a shape the app doesn't understand. ($detail)",
    null
)

/** The player refused this video; [reason] is the server's reason (a status name at worst). */
class PlayerRefused(val reason: String) : OffleashException(
    "YouTube won't play this track: $reason",
    null
)

/** The player answered OK but carried no format with a usable url. */
class NoPlayableStream : OffleashException(
    "YouTube offered no playable stream for this track.",
    null
)

/** Both the account road and the anonymous road failed, with their first errors. */
class AllRoadsRefused(
    val accountError: OffleashException,
    val anonymousError: OffleashException,
) : OffleashException(
    "YouTube refused this track on every road. (account: ${accountError.message}; " +
        "anonymous: ${anonymousError.message})",
    accountError
)

/**
 * True when the refusal asks for a sign-in or a bot check, the kind a fresh visitor id can
 * clear.
 */
fun isAuthRefusal(refused: PlayerRefused): Boolean =
    AUTH_REFUSAL_MARKERS.any { refused.reason.contains(it, ignoreCase = true) }

private val AUTH_REFUSAL_MARKERS = listOf("LOGIN_REQUIRED", "sign in", "not a bot")
