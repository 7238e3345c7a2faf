package dev.calnonex.offleash.core.error

/**
 * YouTube's backend refused the request's client context, which usually means the API has
 * changed; it is not something the user can fix.
 *
 * @param serverMessage YouTube's own one-line reason.
 * @param httpStatus    the HTTP code YouTube returned, when known.
 * @param serverStatus  the status name from the error body, when present.
 * @param serverReason  the reason token from the error details, when present.
 */
class ContextRejected(
    val serverMessage: String,
    val httpStatus: Int? = null,
    val serverStatus: String? = null,
    val serverReason: String? = null,
) : OffleashException(
    "YouTube refused the app's request — the API has likely changed. (server said: $serverMessage)",
    null
)
