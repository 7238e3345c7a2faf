/*
 * Runs PlaybackResolver over the transport inherited from Served. It checks which road answers for
 * a playable id with and without an account session, and which error type comes back for an id
 * that every road refuses: PlayerRefused when only one road was tried, AllRoadsRefused carrying
 * each road's error when both were.
 */
package dev.calnonex.offleash.core.playback

import dev.calnonex.offleash.core.Served
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.auth.AuthSession
import dev.calnonex.offleash.core.error.AllRoadsRefused
import dev.calnonex.offleash.core.error.PlayerRefused
import org.junit.Assert.assertEquals
import org.junit.Test

class ServedPlaybackResolverTest : Served() {
    private val resolver = PlaybackResolver(YoutubeiClient(transport))
    /**
     * With this session, resolve reports servedVia "account" for a playable id.
     */
    private val auth = AuthSession(mapOf("SAPISID" to "s"))
    private val refusal = "This video is no longer available due to a copyright claim."

    @Test
    fun eachRoadServesAndARefusedIdEndsInItsError() {
        // Without auth only the anonymous road is tried, and its single attempt is recorded as
        // served:IOS.
        val anonymous = resolver.resolve("aurora00002", auth = null)
        assertEquals(listOf(RoadAttempt("anonymous", "served:IOS")), anonymous.attempts)
        assertEquals("account", resolver.resolve("aurora00002", auth).servedVia)

        val signedOut = runCatching { resolver.resolve("jonahp00004", auth = null) }.exceptionOrNull() as PlayerRefused
        assertEquals(refusal, signedOut.reason)
        // Signed in, both roads refuse, so the error carries the account error and the anonymous
        // error, each with the same refusal text.
        val signedIn = runCatching { resolver.resolve("jonahp00004", auth) }.exceptionOrNull() as AllRoadsRefused
        assertEquals(listOf(refusal, refusal),
            listOf(signedIn.accountError, signedIn.anonymousError).map { (it as PlayerRefused).reason })
    }
}
