/*
 * Checks auth rules that need no network. It covers how a configured OAuth client id, secret and
 * kind resolve, and whether a sign-in may be carried over when the configured client kind changes.
 * It also covers how a pasted cookie is normalized and judged as a session.
 */
package dev.calnonex.offleash.core.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthRulesTest {
    @Test
    fun clientIdentityResolvesOnlyComplete() {
        // Only blanks and nulls give Absent. Values are trimmed, so " id " becomes "id", and the
        // lower-case kind names map to the enum.
        assertEquals(OAuthClientResolution.Absent, OAuthClientIdentity.resolve(" ", null, ""))
        assertEquals(
            OAuthClientResolution.Configured(OAuthClientIdentity("id", "sec", OAuthClientKind.OWNER)),
            OAuthClientIdentity.resolve(" id ", "sec", "owner"),
        )
        assertEquals(
            OAuthClientResolution.Configured(OAuthClientIdentity("id", "sec", OAuthClientKind.SHARED)),
            OAuthClientIdentity.resolve("id", "sec", "shared"),
        )
        // A partial id/secret pair, a missing kind, or the kind android each resolve to Malformed,
        // even though ANDROID exists as an OAuthClientKind.
        for ((id, secret, kind) in listOf(
            Triple(null, null, "owner"), Triple("id", null, "owner"), Triple(null, "sec", "owner"),
            Triple("id", "sec", null), Triple("id", "sec", "android"),
        )) assertTrue(OAuthClientIdentity.resolve(id, secret, kind) is OAuthClientResolution.Malformed)
    }

    @Test
    fun clientChangeGateCarriesOnlyTheSameKind() {
        // With no configured kind as the second argument, the gate clears the sign-in as
        // unconfigured.
        assertEquals(ClientGateDecision.CLEAR_UNCONFIGURED, ClientChangeGate.decide("owner", null))
        assertEquals(ClientGateDecision.CARRY, ClientChangeGate.decide("owner", OAuthClientKind.OWNER))
        // A null first argument carries, as does android paired with ANDROID.
        assertEquals(ClientGateDecision.CARRY, ClientChangeGate.decide(null, OAuthClientKind.SHARED))
        assertEquals(ClientGateDecision.CARRY, ClientChangeGate.decide("android", OAuthClientKind.ANDROID))
        // Differing kinds, shared against OWNER, force a clean re-sign-in.
        assertEquals(ClientGateDecision.CLEAN_RESIGN, ClientChangeGate.decide("shared", OAuthClientKind.OWNER))
    }

    @Test
    fun sessionCookiesNeedAHashSourceAndASessionId() {
        // The Cookie: prefix and surrounding quotes are stripped, and the shape is recorded as
        // COOKIE_HEADER with 3 cookies.
        val pasted = SessionCookies.normalizePastedCookie("Cookie: \"__Secure-3PAPISID=h; SID=s; other=o\"")
        assertEquals(NormalizedPaste("__Secure-3PAPISID=h; SID=s; other=o", PastedCookieShape.COOKIE_HEADER, 3), pasted)
        val cookies = SessionCookies.extractSubset(pasted.cookieHeader)
        assertEquals("h", SessionCookies.hashSource(cookies))
        assertTrue(SessionCookies.isPlausibleSession(cookies))
        // The rebuilt header keeps only SID and __Secure-3PAPISID, SID first; other is dropped.
        assertEquals("SID=s; __Secure-3PAPISID=h", AuthSession(cookies).cookieHeader())
        val noSid = mapOf("SAPISID" to "a")
        assertFalse(SessionCookies.isPlausibleSession(noSid))
        // Without SID or LOGIN_INFO the session is not plausible, and the missing piece is named
        // in words.
        assertEquals(listOf("session id (SID or LOGIN_INFO)"), SessionCookies.missingSessionPieces(noSid))
    }
}
