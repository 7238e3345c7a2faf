package dev.calnonex.offleash.core.auth

/** A device code to show the user, with Google's polling interval and lifetime. */
data class DeviceCode(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val intervalSeconds: Long,
    val expiresInSeconds: Long,
)

sealed interface DeviceCodeResult {
    data class Issued(val code: DeviceCode) : DeviceCodeResult
    data class Failed(val detail: String) : DeviceCodeResult
}

/** One poll of the device-flow token endpoint. */
sealed interface TokenPollResult {
    data class Granted(val tokens: GoogleTokens) : TokenPollResult
    data object Pending : TokenPollResult
    data object SlowDown : TokenPollResult
    data object Denied : TokenPollResult
    data object Expired : TokenPollResult
    data object InvalidGrant : TokenPollResult
    /** Worth retrying: a transport error or a 5xx. */
    data class Transient(val detail: String) : TokenPollResult
    data class Failed(val detail: String) : TokenPollResult
}

/** A refresh-token exchange; [Revoked] means the user must sign in again. */
sealed interface RefreshResult {
    data class Refreshed(val tokens: GoogleTokens) : RefreshResult
    data object Revoked : RefreshResult
    data class Failed(val detail: String) : RefreshResult
}

/** What the PKCE flow holds between opening the browser and the redirect. */
data class NativeAuthorizationRequest(
    val authorizationUrl: String,
    val state: String,
    val verifier: String,
    val redirectUri: String,
)

sealed interface RedirectResult {
    data class Code(val code: String) : RedirectResult
    data object Denied : RedirectResult
    data class Failed(val detail: String) : RedirectResult
}

sealed interface CodeExchangeResult {
    data class Granted(val tokens: GoogleTokens) : CodeExchangeResult
    data class Failed(val detail: String) : CodeExchangeResult
}
