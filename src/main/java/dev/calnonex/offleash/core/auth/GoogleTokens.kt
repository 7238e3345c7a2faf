package dev.calnonex.offleash.core.auth

/**
 * One token-endpoint response. `refreshToken` is null whenever the response
 * did not carry one.
 */
data class GoogleTokens(
    val accessToken: String,
    val refreshToken: String?,
    val expiresInSeconds: Long,
    val tokenType: String?,
    val scope: String?,
    val idToken: String?,
)
