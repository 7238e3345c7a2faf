/*
 * Exercises YoutubeiClient's signed-in calls against StubServer with two credentials. One is an
 * AuthSession built from a pasted JSON cookie list; the other is a bearer token from
 * GoogleNativeAuth's code exchange on the same server. Like state set through one credential is
 * read back through the other, so it is held server-side. Each test therefore undoes the likes it
 * sets. Rejections are expected either as typed results or as ContextRejected carrying an HTTP
 * status.
 */
package dev.calnonex.offleash.core.api

import dev.calnonex.offleash.core.Served
import dev.calnonex.offleash.core.auth.AuthSession
import dev.calnonex.offleash.core.auth.CodeExchangeResult
import dev.calnonex.offleash.core.auth.GoogleNativeAuth
import dev.calnonex.offleash.core.auth.IdentityLookup
import dev.calnonex.offleash.core.auth.SessionCookies
import dev.calnonex.offleash.core.auth.SessionValidation
import dev.calnonex.offleash.core.error.ContextRejected
import org.junit.Assert.assertEquals
import org.junit.Test

/** YoutubeiClient's account, like and signed-in browse calls, with a pasted cookie session and with a bearer. */
class ServedAccountCallsTest : Served() {
    private val client = YoutubeiClient(transport)
    /**
     * The pasted JSON array is first normalized to a cookie header. extractSubset then turns that
     * header into the cookie map that AuthSession takes.
     */
    private val session = AuthSession(SessionCookies.extractSubset(SessionCookies.normalizePastedCookie(
        """[{"name":"SAPISID","value":"hash"},{"name":"SID","value":"sid"},{"name":"NID","value":"other"}]""").cookieHeader))
    /**
     * The nanoTime suffix gives each test instance a fresh code, since a code can be exchanged
     * only once (ServedSignInTest expects the second exchange to fail with invalid_grant).
     */
    private val bearer = (GoogleNativeAuth(transport, "stub-client").exchangeCode("code-${System.nanoTime()}", "verifier", "r")
        as CodeExchangeResult.Granted).tokens.accessToken

    /**
     * Runs the call expecting ContextRejected and returns its HTTP status. If nothing is thrown,
     * casting null fails the test.
     */
    private fun status(call: () -> Unit) = (runCatching(call).exceptionOrNull() as ContextRejected).httpStatus

    @Test
    fun accountIdentities() {
        val found = client.accountIdentities(session) as IdentityLookup.Found
        // Two identities come back: the personal account, selected and without a page id, and a
        // second identity that is unselected and carries a page id.
        assertEquals(listOf(listOf("Robin Tester", "robin.tester@example.test", null, true),
            listOf("Robin's Mixtapes", "robin.tester@example.test", "104000000000000000001", false)),
            found.identities.map { listOf(it.name, it.email, it.pageId, it.isSelected) })
        // validateSession wraps the same identity list, and the OAuth lookup must return exactly
        // what the cookie lookup did.
        assertEquals(SessionValidation.Healthy(found.identities), client.validateSession(session))
        assertEquals(found.identities, (client.accountIdentitiesOAuth(bearer) as IdentityLookup.Found).identities)
        // oauthIdentity yields a single identity, the bearer's own user.
        val user = (client.oauthIdentity(bearer) as IdentityLookup.Found).identities.single()
        assertEquals("Robin Tester" to "robin.tester@example.test", user.name to user.email)

        // With SID but no hash cookie, the lookup returns Rejected(401) and validateSession
        // reports NeedsSignIn; neither throws.
        val noHash = AuthSession(mapOf("SID" to "sid"))
        assertEquals(IdentityLookup.Rejected(401), client.accountIdentities(noHash))
        assertEquals(SessionValidation.NeedsSignIn, client.validateSession(noHash))
        // An unknown bearer also gives Rejected(401) from both OAuth lookups rather than an
        // exception.
        assertEquals(IdentityLookup.Rejected(401), client.oauthIdentity("ya29.unknown"))
        assertEquals(IdentityLookup.Rejected(401), client.accountIdentitiesOAuth("ya29.unknown"))
    }

    @Test
    fun likeAndLikeStatus() {
        // A like set through cookies is read back through the bearer, then cleared through the
        // bearer and read through cookies. The song therefore ends INDIFFERENT, as it began.
        client.setLike("aurora00002", session, true)
        assertEquals(LikeStatus.LIKED, client.likeStatusOAuth("aurora00002", bearer))
        client.setLikeOAuth("aurora00002", bearer, false)
        assertEquals(LikeStatus.INDIFFERENT, client.likeStatus("aurora00002", session))
        // An unknown video id is refused with 400, and an unknown bearer with 401.
        assertEquals(400, status { client.setLike("nosuchsong1", session, true) })
        assertEquals(401, status { client.setLikeOAuth("aurora00002", "ya29.unknown", true) })
    }

    @Test
    fun signedInBrowse() {
        // Liking copper00001 makes it the only liked song for both credentials. The like is
        // removed right after, so later tests see the original catalogue.
        client.setLikeOAuth("copper00001", bearer, true)
        assertEquals(listOf("copper00001"), client.likedSongsOAuth(bearer).tracks.map { it.videoId })
        assertEquals(listOf("copper00001"), client.likedSongs(session).tracks.map { it.videoId })
        client.setLikeOAuth("copper00001", bearer, false)
        val library = client.libraryPlaylistsOAuth(bearer)
        // The library holds the liked list VLLM and one user playlist, and both credentials must
        // return equal lists.
        assertEquals(listOf("VLLM", "VLPLoffleash_every_song"), library.map { it.browseId })
        assertEquals(library, client.libraryPlaylists(session))
        assertEquals(listOf("Quick picks", "New releases", "Mixed for you", "Artists to follow"),
            client.homeFeedOAuth(bearer).sections.map { it.title })
        val page = client.playlistOAuth(bearer, "VLPLoffleash_every_song")
        // The bearer's continuation starts at copper00003, the same first track as the anonymous
        // second page in ServedYoutubeiClientTest.
        assertEquals("copper00003", client.playlistContinuationOAuth(bearer, page.continuation!!).tracks[0].videoId)
        assertEquals(401, status { client.homeFeedOAuth("ya29.unknown") })
    }
}
