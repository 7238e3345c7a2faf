/*
 * Checks how StreamResolver picks a stream from a player response: by the cap of the quality
 * preference among audio formats, with fallbacks to the lowest bitrate and then to any format with
 * a url. It also checks that each kind of failing response maps to its own typed error, and which
 * refusals count as auth refusals.
 */
package dev.calnonex.offleash.core.playback

import dev.calnonex.offleash.core.error.ContextRejected
import dev.calnonex.offleash.core.error.NoPlayableStream
import dev.calnonex.offleash.core.error.ParseFailure
import dev.calnonex.offleash.core.error.PlayerRefused
import dev.calnonex.offleash.core.error.isAuthRefusal
import dev.calnonex.offleash.core.model.StreamInfo
import dev.calnonex.offleash.core.q
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamResolverTest {
    /**
     * Wraps the given formats in a player response whose playability status is OK.
     */
    private fun player(formats: String) = q("{'playabilityStatus':{'status':'OK'},'streamingData':{$formats}}")

    /**
     * One video format plus four audio formats at 256, 128 and 48 kbps; the last audio entry has
     * no url, so despite its 900 kbps it is not the one HIGH picks.
     */
    private val pool = player("'formats':[{'url':'v','mimeType':'video/mp4','bitrate':500000}]," +
        "'adaptiveFormats':[{'url':'a1','mimeType':'audio/webm','bitrate':256000}," +
        "{'url':'a2','mimeType':'audio/mp4','bitrate':128000,'contentLength':'4000','approxDurationMs':'2000'}," +
        "{'url':'a3','mimeType':'audio/webm','bitrate':48000},{'mimeType':'audio/mp4','bitrate':900000}]")

    @Test
    fun qualityPicksAnAudioFormatUnderItsCap() {
        // HIGH picks a1 at 256000, BALANCED picks a2 at 128000 with contentLength and
        // approxDurationMs parsed into StreamInfo, and LOW picks a3 at 48000.
        assertEquals("a1", StreamResolver.resolve(pool, QualityPreference.HIGH).url)
        assertEquals(StreamInfo("a2", "audio/mp4", 128000, 4000, 2000), StreamResolver.resolve(pool, QualityPreference.BALANCED))
        assertEquals("a3", StreamResolver.resolve(pool, QualityPreference.LOW).url)
        // Nothing under the LOW cap: the lowest bitrate; no audio at all: any format with a url.
        val high = player("'adaptiveFormats':[{'url':'h1','mimeType':'audio/webm','bitrate':256000}," +
            "{'url':'h2','mimeType':'audio/webm','bitrate':192000}]")
        // Both formats exceed the LOW cap, so the lower bitrate, h2 at 192000, wins.
        assertEquals("h2", StreamResolver.resolve(high, QualityPreference.LOW).url)
        // With no audio format, the video format with a url is returned; this call relies on
        // resolve's default quality.
        assertEquals("v", StreamResolver.resolve(player("'formats':[{'url':'v','mimeType':'video/mp4'}]")).url)
    }

    /**
     * Runs resolve on the JSON and casts the thrown error to T; a different error type, or no
     * error at all, fails the cast and so fails the test.
     */
    private inline fun <reified T : Throwable> failure(json: String): T =
        runCatching { StreamResolver.resolve(q(json)) }.exceptionOrNull() as T

    @Test
    fun failuresAreTyped() {
        // Text that is not JSON, and JSON that is not an object, both give ParseFailure.
        failure<ParseFailure>("not json")
        failure<ParseFailure>("[1]")
        // A top-level error object becomes ContextRejected carrying the server's message.
        assertEquals("bad client", failure<ContextRejected>("{'error':{'message':'bad client'}}").serverMessage)
        val login = failure<PlayerRefused>("{'playabilityStatus':{'status':'LOGIN_REQUIRED','reason':'Sign in'}}")
        // The reason is the given text followed by the status in parentheses, and a LOGIN_REQUIRED
        // refusal counts as an auth refusal.
        assertEquals("Sign in (LOGIN_REQUIRED)", login.reason)
        assertTrue(isAuthRefusal(login))
        // With no plain reason field, the text is taken from the runs of the error screen, and an
        // ERROR status is not an auth refusal.
        val gone = failure<PlayerRefused>("{'playabilityStatus':{'status':'ERROR','errorScreen':" +
            "{'playerErrorMessageRenderer':{'reason':{'runs':[{'text':'Video unavailable'}]}}}}}")
        assertEquals("Video unavailable", gone.reason)
        assertFalse(isAuthRefusal(gone))
        // An OK status without streamingData, or with only a format whose url is blank, gives
        // NoPlayableStream.
        failure<NoPlayableStream>("{'playabilityStatus':{'status':'OK'}}")
        failure<NoPlayableStream>(player("'adaptiveFormats':[{'mimeType':'audio/mp4','url':' '}]"))
    }
}
