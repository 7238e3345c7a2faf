package dev.calnonex.offleash.core.auth

import dev.calnonex.offleash.core.api.HttpTransport
import dev.calnonex.offleash.core.parse.asObj
import dev.calnonex.offleash.core.parse.str
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Native OAuth 2.0 against Google: Authorization Code + PKCE, no client secret.
 * The browser goes out to Google's consent page and the code comes back on the
 * redirect URI the caller supplies.
 *
 * Everything here is client-side. No client secret is sent; PKCE (RFC 7636)
 * takes its place.
 *
 * Pure HTTP assembly and response parsing: every call path takes an injected
 * [HttpTransport], which is what makes the whole flow testable without a
 * network. [clientId] and [random] are constructor-threaded rather than read
 * from globals, so a test builds against a known client id and a seeded
 * [SecureRandom].
 */
class GoogleNativeAuth(
    private val transport: HttpTransport,
    /** May be null/blank: an unconfigured build still runs. */
    val clientId: String?,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * `false` when no client id was resolved. Sign-in can then not run, and
     * saying so up front is better than minting a state and opening a browser
     * that has no client to ask.
     */
    val isConfigured: Boolean
        get() = !clientId.isNullOrBlank()

    /**
     * Mints a fresh `state` + `code_verifier` pair and bundles them with the
     * authorization URL built from them and the redirect URI, so the caller
     * can hold on to what the later redirect check and code exchange need.
     *
     * Returns null when the client id is absent (see [isConfigured]).
     */
    @Throws(NoSuchAlgorithmException::class)
    fun beginAuthorization(redirectUri: String): NativeAuthorizationRequest? {
        // A blank client id counts as absent, the same rule as isConfigured, so a whitespace-only
        // id never reaches the URL.
        val id = clientId?.takeUnless { it.isBlank() } ?: return null
        // State and verifier both come from the injected random, so a seeded generator gives the
        // same pair and the same URL on every run.
        val state = Pkce.newState(random)
        val verifier = Pkce.newVerifier(random)
        return NativeAuthorizationRequest(
            authorizationUrl = authorizationUrl(id, redirectUri, state, verifier),
            state = state,
            verifier = verifier,
            redirectUri = redirectUri,
        )
    }

    /**
     * The consent-page URL the browser opens. Pure — same inputs, same
     * string — so a test can check every parameter against the spec rather than
     * against log output.
     *
     * `access_type=offline` + `prompt=consent` ask Google to return a refresh
     * token on every grant, not only on the first one.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun authorizationUrl(
        clientId: String,
        redirectUri: String,
        state: String,
        codeVerifier: String,
    ): String {
        val params = listOf(
            "response_type" to "code",
            "client_id" to clientId,
            "redirect_uri" to redirectUri,
            // YouTube access plus the identity scopes.
            "scope" to "https://www.googleapis.com/auth/youtube openid profile email",
            "state" to state,
            "code_challenge" to Pkce.challengeS256(codeVerifier),
            "code_challenge_method" to "S256",
            "access_type" to "offline",
            "prompt" to "consent",
        )
        // The parameters are encoded in list order, which keeps the string identical for identical
        // inputs. URLEncoder writes the space in the scope as '+' and ':' or '/' as %3A and %2F.
        return "https://accounts.google.com/o/oauth2/v2/auth?" + params.joinToString("&") { (key, value) ->
            "${urlEncode(key)}=${urlEncode(value)}"
        }
    }

    /**
     * Parses the redirect handed back after consent, checking the `state`
     * parameter against what the browser was opened with.
     *
     * [expectedRedirectUri] is checked as well, and first. `state` alone would
     * do the CSRF work, but a URI aimed at something else should fail for the
     * reason that is actually true — "wrong destination" names a bug in the
     * wiring, "state mismatch" names an attack, and the call site should not
     * have to guess which one it just met.
     */
    fun parseRedirect(
        returnedUri: String,
        expectedRedirectUri: String,
        expectedState: String,
    ): RedirectResult {
        val queryStart = returnedUri.indexOf('?')

        // Anything before '?' that is not the expected redirect URI is a wiring
        // problem rather than a protocol one.
        val base = if (queryStart >= 0) returnedUri.substring(0, queryStart) else returnedUri
        // The part before '?' must match exactly. A trailing slash or a different scheme fails
        // here even when state and code are correct.
        if (base != expectedRedirectUri) return RedirectResult.Failed("unexpected_redirect_destination")

        // The destination is right but there is no query at all, so no code, state or error can be
        // read.
        if (queryStart < 0) return RedirectResult.Failed("redirect carried no answer")

        // Parameter names and values are URL-decoded here.
        val query = parseQuery(returnedUri.substring(queryStart + 1))

        // An error redirect is classified before state and code are read, so it ends here whatever
        // else it carries.
        query["error"]?.let { error ->
            // `access_denied` is the one error that is not a protocol wound —
            // the user looked at consent and said no.
            if (error == "access_denied") return RedirectResult.Denied
            // Only codes listed in KNOWN_ERROR_CODES reach the detail. Any other text becomes
            // "unrecognized error".
            return RedirectResult.Failed("redirect error: ${errorCodeForDetail(error)}")
        }

        // Checked before the code on purpose: a mismatched state is refused
        // outright, however innocent the rest of the redirect looks, and the
        // code must never be offered up to be exchanged on the way past a
        // check that already failed.
        val state = query["state"]
        if (state == null || state != expectedState) return RedirectResult.Failed("state_mismatch")

        val code = query["code"]
        // Both a missing code and a bare "code" with no '=' end up here, since parseQuery stores
        // the latter as "".
        if (code.isNullOrBlank()) return RedirectResult.Failed("redirect carried no code")
        return RedirectResult.Code(code)
    }

    /**
     * Step two: trade the code for tokens. No `client_secret` — PKCE proves
     * possession.
     *
     * Builds the form body by hand rather than handing the transport a map: a
     * code, a verifier, or a raw refresh token is all base64url-ish and sails
     * through today, and none of them stays that way once it meets `+`, `&`,
     * or `=`.
     */
    fun exchangeCode(
        code: String,
        codeVerifier: String,
        redirectUri: String,
    ): CodeExchangeResult {
        val id = clientId?.takeUnless { it.isBlank() } ?: return CodeExchangeResult.Failed(NOT_CONFIGURED_DETAIL)

        val response = try {
            transport.postForm(
                "https://oauth2.googleapis.com/token",
                FORM_HEADERS,
                formBody(
                    "client_id" to id,
                    "code" to code,
                    "code_verifier" to codeVerifier,
                    "grant_type" to "authorization_code",
                    "redirect_uri" to redirectUri,
                ),
            )
        } catch (e: Exception) {
            // Only the exception's class name is kept, so its message never reaches the detail.
            return CodeExchangeResult.Failed("transport: ${e.javaClass.simpleName}")
        }

        // Any status other than 200 fails, other 2xx codes included. A body that is not JSON
        // yields a null code, reported as "no error code".
        if (response.status != 200) {
            val errorCode = parseJsonObject(response.body)?.str("error")
            return CodeExchangeResult.Failed("HTTP ${response.status}: ${errorCodeForDetail(errorCode)}")
        }

        val body = parseJsonObject(response.body)
            ?: return CodeExchangeResult.Failed("grant body was not valid JSON")
        val tokens = parseTokens(body)
        // parseTokens turns a missing access_token into "", so this check covers both absence and
        // blankness.
        if (tokens.accessToken.isBlank()) {
            return CodeExchangeResult.Failed("grant carried no access token")
        }
        return CodeExchangeResult.Granted(tokens)
    }

    /**
     * `invalid_grant` is the one failure the caller needs to tell apart from
     * the others: the refresh token is no longer accepted, so the user is
     * signed out for real. Everything else — shape drift, a 500, a network
     * blip — is reported as a failure, never thrown, and the caller decides.
     * The stored refresh token is never touched here.
     */
    fun refreshTokens(refreshToken: String): RefreshResult {
        val id = clientId?.takeUnless { it.isBlank() } ?: return RefreshResult.Failed(NOT_CONFIGURED_DETAIL)

        val response = try {
            transport.postForm(
                "https://oauth2.googleapis.com/token",
                FORM_HEADERS,
                formBody(
                    "client_id" to id,
                    "refresh_token" to refreshToken,
                    "grant_type" to "refresh_token",
                ),
            )
        } catch (e: Exception) {
            return RefreshResult.Failed("transport: ${e.javaClass.simpleName}")
        }

        if (response.status != 200) {
            val errorCode = parseJsonObject(response.body)?.str("error")
            // invalid_grant is looked for only on a non-200 response. A 200 body naming it goes
            // down the normal parse path.
            return if (errorCode == "invalid_grant") {
                RefreshResult.Revoked
            } else {
                RefreshResult.Failed("HTTP ${response.status}: ${errorCodeForDetail(errorCode)}")
            }
        }

        val body = parseJsonObject(response.body)
            ?: return RefreshResult.Failed("refresh body was not valid JSON")
        val tokens = parseTokens(body)
        if (tokens.accessToken.isBlank()) {
            return RefreshResult.Failed("refresh carried no access token")
        }
        // A refresh response may omit `refresh_token`, so [tokens] can carry
        // null here and the caller keeps what it holds.
        return RefreshResult.Refreshed(tokens)
    }

    /**
     * Best-effort: the token may already be dead. Failure is reported as
     * `false`, not thrown.
     */
    fun revokeToken(token: String): Boolean =
        try {
            // Only an exact 200 counts as revoked.
            transport.postForm("https://oauth2.googleapis.com/revoke", FORM_HEADERS, formBody("token" to token))
                .status == 200
        } catch (e: Exception) {
            false
        }

    // -- Parsing. Pure — no IO, no global state. --

    private fun parseTokens(body: JsonObject): GoogleTokens =
        GoogleTokens(
            accessToken = body.str("access_token").orEmpty(),
            refreshToken = body.str("refresh_token"),
            expiresInSeconds = body.long("expires_in") ?: DEFAULT_TOKEN_LIFETIME_SECONDS,
            tokenType = body.str("token_type"),
            scope = body.str("scope"),
            idToken = body.str("id_token"),
        )

    /**
     * Every failure while parsing is swallowed and becomes null, so the callers report one message
     * instead of throwing.
     */
    private fun parseJsonObject(body: String): JsonObject? =
        try {
            asObj(Json.parseToJsonElement(body))
        } catch (e: Throwable) {
            null
        }

    /**
     * A non-primitive or non-integer value gives null. An "expires_in" of 3600.5 falls back to
     * DEFAULT_TOKEN_LIFETIME_SECONDS.
     */
    private fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)?.longOrNull

    private fun parseQuery(query: String): Map<String, String> {
        // A repeated key keeps its last value: "state=a&state=b" yields state "b".
        val out = linkedMapOf<String, String>()
        if (query.isEmpty()) return out
        for (pair in query.split('&')) {
            // Empty segments, as in "a=1&&b=2", are skipped.
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val key = if (eq >= 0) pair.substring(0, eq) else pair
            // Only the first '=' splits the pair, so "k=a=b" gives value "a=b".
            val value = if (eq >= 0) pair.substring(eq + 1) else ""
            out[urlDecode(key)] = urlDecode(value)
        }
        return out
    }

    private fun formBody(vararg pairs: Pair<String, String>): String =
        pairs.joinToString("&") { (key, value) -> "${urlEncode(key)}=${urlEncode(value)}" }

    private fun urlEncode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    private fun urlDecode(value: String): String =
        try {
            // URLDecoder turns '+' into a space and throws on a malformed escape such as "%zz". In
            // that case the raw text is kept and no exception leaves the parser.
            URLDecoder.decode(value, Charsets.UTF_8.name())
        } catch (e: Exception) {
            value
        }

    private companion object {
        /** Detail reported when no client id is configured. */
        const val NOT_CONFIGURED_DETAIL = "client_not_configured"

        /**
         * Used when a grant omits `expires_in` — which it should not, but a
         * response shaped differently from the docs is an input this class
         * meets rather than controls. Short, so the worst a wrong guess costs
         * is one extra refresh.
         */
        const val DEFAULT_TOKEN_LIFETIME_SECONDS = 3600L

        val FORM_HEADERS = mapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "Accept" to "application/json",
        )

        /**
         * Error responses are reduced to the OAuth error code alone, and only
         * when it is one of these. Authorization error strings are
         * attacker-influenced in the redirect flow and upstream token errors
         * have no contract that keeps bearer material or provider prose out of
         * them.
         */
        val KNOWN_ERROR_CODES = setOf(
            "access_denied",
            "admin_policy_enforced",
            "disallowed_useragent",
            "invalid_client",
            "invalid_grant",
            "invalid_request",
            "invalid_scope",
            "org_internal",
            "redirect_uri_mismatch",
            "server_error",
            "temporarily_unavailable",
            "unauthorized_client",
            "unsupported_grant_type",
        )

        /**
         * A null code comes from a missing or non-string "error" field or a body that is not JSON.
         */
        fun errorCodeForDetail(code: String?): String = when {
            code == null -> "no error code"
            code in KNOWN_ERROR_CODES -> code
            else -> "unrecognized error"
        }
    }
}
