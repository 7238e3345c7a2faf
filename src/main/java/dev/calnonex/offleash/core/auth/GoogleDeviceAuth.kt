package dev.calnonex.offleash.core.auth

import dev.calnonex.offleash.core.api.HttpTransport
import dev.calnonex.offleash.core.parse.asObj
import dev.calnonex.offleash.core.parse.str
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The Google OAuth device flow (RFC 8628): device code request, token polling, refresh and
 * revocation, each folded into a result type instead of throwing.
 *
 * [identity] is mutable so the OAuth client can be supplied or swapped after construction.
 *
 * Errors are reported as the HTTP status plus a sanitized error code (see [errorCodeForDetail]).
 */
class GoogleDeviceAuth(
    private val transport: HttpTransport,
    var identity: OAuthClientIdentity?,
) {
    /** Ask Google for a device code; a build without a configured client says so. */
    fun requestDeviceCode(): DeviceCodeResult {
        val id = identity ?: return DeviceCodeResult.Failed(NOT_CONFIGURED_DETAIL)
        val resp = try {
            transport.postForm(
                "https://oauth2.googleapis.com/device/code", FORM_HEADERS,
                formBody("client_id" to id.clientId, "scope" to "https://www.googleapis.com/auth/youtube openid profile email"),
            )
        } catch (e: Exception) {
            return DeviceCodeResult.Failed("transport: ${e::class.java.simpleName}")
        }

        val json = parseJsonObject(resp.body)
            ?: return DeviceCodeResult.Failed("HTTP ${resp.status}: unparseable body")
        if (resp.status != 200) {
            return DeviceCodeResult.Failed("HTTP ${resp.status}: ${errorCodeForDetail(str(json, "error"))}")
        }
        // Only a missing or blank device_code/user_code is fatal;
        // verification_url and the timings fall back to defaults instead.
        val code = str(json, "device_code")?.takeIf { it.isNotBlank() }
            ?: return DeviceCodeResult.Failed("response carried no usable device_code")
        val userCode = str(json, "user_code")?.takeIf { it.isNotBlank() }
            ?: return DeviceCodeResult.Failed("response carried no usable user_code")
        // Timings are clamped to sane ranges on the way in.
        return DeviceCodeResult.Issued(
            DeviceCode(
                deviceCode = code,
                userCode = userCode,
                verificationUrl = str(json, "verification_url") ?: "https://www.google.com/device",
                intervalSeconds = (long(json, "interval") ?: DEFAULT_INTERVAL_SECONDS)
                    .coerceIn(1L, MAX_INTERVAL_SECONDS),
                expiresInSeconds = (long(json, "expires_in") ?: DEFAULT_EXPIRES_SECONDS)
                    .coerceIn(1L, MAX_EXPIRES_SECONDS),
            ),
        )
    }

    /** One poll of the token endpoint. */
    fun pollForToken(deviceCode: String): TokenPollResult {
        val id = identity ?: return TokenPollResult.Failed(NOT_CONFIGURED_DETAIL)
        val resp = try {
            transport.postForm(
                "https://oauth2.googleapis.com/token", FORM_HEADERS,
                formBody(
                    "client_id" to id.clientId,
                    "client_secret" to id.clientSecret,
                    "device_code" to deviceCode,
                    "grant_type" to "urn:ietf:params:oauth:grant-type:device_code",
                ),
            )
        } catch (e: Exception) {
            return TokenPollResult.Transient("transport: ${e::class.java.simpleName}")
        }

        if (resp.status == 200) {
            val json = parseJsonObject(resp.body) ?: return TokenPollResult.Failed("grant body was not valid JSON")
            val tokens = parseTokens(json)
            return if (tokens.accessToken.isBlank()) TokenPollResult.Failed("grant carried no access token")
            else TokenPollResult.Granted(tokens)
        }

        // Google reports progress as a non-200 status with an "error" code - branch on the
        // code, and treat an unparseable body by its HTTP status alone.
        return when (val error = parseJsonObject(resp.body)?.let { str(it, "error") }) {
            "authorization_pending" -> TokenPollResult.Pending
            "slow_down" -> TokenPollResult.SlowDown
            "access_denied" -> TokenPollResult.Denied
            "expired_token" -> TokenPollResult.Expired
            "invalid_grant" -> TokenPollResult.InvalidGrant
            // A 5xx is a server-side blip worth retrying; anything else is a hard failure.
            else -> if (resp.status in 500..599) {
                TokenPollResult.Transient("HTTP ${resp.status}: ${errorCodeForDetail(error)}")
            } else {
                TokenPollResult.Failed("HTTP ${resp.status}: ${errorCodeForDetail(error)}")
            }
        }
    }

    /**
     * Mint a fresh access token from a refresh token.
     * [RefreshResult.Revoked] is returned only for `invalid_grant`; everything else — non-200
     * statuses, transport errors, a bad body — is [RefreshResult.Failed].
     */
    fun refreshTokens(refreshToken: String): RefreshResult {
        val id = identity ?: return RefreshResult.Failed(NOT_CONFIGURED_DETAIL)
        val resp = try {
            transport.postForm(
                "https://oauth2.googleapis.com/token", FORM_HEADERS,
                formBody(
                    "client_id" to id.clientId,
                    "client_secret" to id.clientSecret,
                    "refresh_token" to refreshToken,
                    "grant_type" to "refresh_token",
                ),
            )
        } catch (e: Exception) {
            return RefreshResult.Failed("transport: ${e::class.java.simpleName}")
        }

        if (resp.status == 200) {
            val json = parseJsonObject(resp.body) ?: return RefreshResult.Failed("refresh body was not valid JSON")
            val tokens = parseTokens(json)
            return if (tokens.accessToken.isBlank()) RefreshResult.Failed("refresh carried no access token")
            else RefreshResult.Refreshed(tokens)
        }
        return when (val error = parseJsonObject(resp.body)?.let { str(it, "error") }) {
            "invalid_grant" -> RefreshResult.Revoked
            else -> RefreshResult.Failed("HTTP ${resp.status}: ${errorCodeForDetail(error)}")
        }
    }

    /**
     * Best-effort revocation of [token], sent form-encoded. True only on HTTP 200; false on
     * any other status or a transport failure.
     */
    fun revokeToken(token: String): Boolean = try {
        transport.postForm(
            "https://oauth2.googleapis.com/revoke", FORM_HEADERS,
            formBody("token" to token),
        ).status == 200
    } catch (e: Exception) {
        false
    }

    private fun parseTokens(json: JsonObject): GoogleTokens = GoogleTokens(
        accessToken = str(json, "access_token") ?: "",
        refreshToken = str(json, "refresh_token"),
        expiresInSeconds = long(json, "expires_in") ?: DEFAULT_TOKEN_LIFETIME_SECONDS,
        tokenType = str(json, "token_type"),
        scope = str(json, "scope"),
        idToken = str(json, "id_token"),
    )

    private fun parseJsonObject(body: String): JsonObject? =
        runCatching { Json.parseToJsonElement(body).asObj() }.getOrNull()

    /** A JSON number field as Long, or null when missing or not a number. */
    private fun long(json: JsonObject, key: String): Long? = (json[key] as? JsonPrimitive)?.longOrNull

    private companion object {
        private val FORM_HEADERS = mapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "Accept" to "application/json",
        )

        // Defaults for an omitted interval / expires_in.
        const val DEFAULT_INTERVAL_SECONDS = 5L
        const val DEFAULT_EXPIRES_SECONDS = 1800L
        // Access-token lifetime assumed when the token response omits expires_in.
        const val DEFAULT_TOKEN_LIFETIME_SECONDS = 3600L

        // Upper bounds for Google's returned timings; the lower bound is 1 second.
        const val MAX_INTERVAL_SECONDS = 300L
        const val MAX_EXPIRES_SECONDS = 3600L

        // Failure detail for a build without a configured OAuth client.
        const val NOT_CONFIGURED_DETAIL = "client_not_configured"

        // Only these known error codes are echoed into failure details; anything else is
        // normalized to a constant so response text is never copied out wholesale.
        private val KNOWN_ERROR_CODES = setOf(
            "access_denied", "authorization_pending", "expired_token", "invalid_client",
            "invalid_grant", "invalid_request", "invalid_scope", "server_error",
            "slow_down", "temporarily_unavailable", "unauthorized_client",
            "unsupported_grant_type",
        )

        fun errorCodeForDetail(error: String?): String = when {
            error == null -> "no error code"
            error in KNOWN_ERROR_CODES -> error
            else -> "unrecognized error"
        }
    }

    private fun formBody(vararg pairs: Pair<String, String>): String =
        pairs.joinToString("&") { (k, v) -> "${urlEncode(k)}=${urlEncode(v)}" }

    private fun urlEncode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
}
