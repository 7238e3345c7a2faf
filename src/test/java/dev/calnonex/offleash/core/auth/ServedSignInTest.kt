/*
 * Runs GoogleDeviceAuth and GoogleNativeAuth against StubServer through a full lifecycle. Each
 * flow gets a code and tokens, refreshes, revokes, and then sees the revoked token refused. Every
 * step relies on the server state left by the one before, so the assertions must stay in this
 * order.
 */
package dev.calnonex.offleash.core.auth

import dev.calnonex.offleash.core.Served
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The device and native (PKCE) sign-in flows against the sign-in stand-in. */
class ServedSignInTest : Served() {
    private val identity = OAuthClientIdentity("stub-client", "stub-secret", OAuthClientKind.OWNER)

    @Test
    fun deviceFlowGrantsRefreshesAndRevokes() {
        val auth = GoogleDeviceAuth(transport, identity)
        val code = (auth.requestDeviceCode() as DeviceCodeResult.Issued).code
        // The server issues a 1 s poll interval and a 1800 s expiry.
        assertEquals(1L to 1800L, code.intervalSeconds to code.expiresInSeconds)
        // The first poll is Pending and the second Granted. After the grant, the same device code
        // yields InvalidGrant.
        assertEquals(TokenPollResult.Pending, auth.pollForToken(code.deviceCode))
        val tokens = (auth.pollForToken(code.deviceCode) as TokenPollResult.Granted).tokens
        assertEquals(TokenPollResult.InvalidGrant, auth.pollForToken(code.deviceCode))
        val refresh = tokens.refreshToken!!
        // A refresh returns new tokens without a new refresh token, so the original refresh token
        // stays in use.
        assertNull((auth.refreshTokens(refresh) as RefreshResult.Refreshed).tokens.refreshToken)
        // Revoking returns true once. Afterwards refresh reports Revoked, and a second revoke
        // returns false.
        assertTrue(auth.revokeToken(refresh))
        assertEquals(RefreshResult.Revoked, auth.refreshTokens(refresh))
        assertFalse(auth.revokeToken(refresh))
        // An empty client id makes the server answer 401 invalid_client, reported as Failed with
        // the status and error text.
        assertEquals(DeviceCodeResult.Failed("HTTP 401: invalid_client"),
            GoogleDeviceAuth(transport, identity.copy(clientId = "")).requestDeviceCode())
    }

    @Test
    fun nativeFlowChecksTheRedirectAndExchangesACodeOnce() {
        val auth = GoogleNativeAuth(transport, "stub-client")
        val redirect = "dev.calnonex.offleash:/oauth2redirect"
        // beginAuthorization yields a verifier, a state and the authorization URL. The !! fails
        // the test on null.
        val request = auth.beginAuthorization(redirect)!!
        // The URL carries the S256 challenge of that verifier as the code_challenge parameter.
        assertTrue("code_challenge=${Pkce.challengeS256(request.verifier)}&" in request.authorizationUrl)
        val returned = "$redirect?state=${request.state}&code=4%2F0code"
        // An expected state other than the one in the redirect fails with state_mismatch.
        assertEquals(RedirectResult.Failed("state_mismatch"), auth.parseRedirect(returned, redirect, "other"))
        assertEquals(RedirectResult.Denied, auth.parseRedirect("$redirect?error=access_denied", redirect, request.state))
        val code = (auth.parseRedirect(returned, redirect, request.state) as RedirectResult.Code).code
        // The code is URL-decoded: 4%2F0code becomes 4/0code.
        assertEquals("4/0code", code)
        val tokens = (auth.exchangeCode(code, request.verifier, redirect) as CodeExchangeResult.Granted).tokens
        // Exchanging the same code a second time fails with HTTP 400 invalid_grant.
        assertEquals(CodeExchangeResult.Failed("HTTP 400: invalid_grant"), auth.exchangeCode(code, request.verifier, redirect))
        assertTrue(auth.refreshTokens(tokens.refreshToken!!) is RefreshResult.Refreshed)
        assertTrue(auth.revokeToken(tokens.refreshToken!!))
        assertEquals(RefreshResult.Revoked, auth.refreshTokens(tokens.refreshToken!!))
    }
}
