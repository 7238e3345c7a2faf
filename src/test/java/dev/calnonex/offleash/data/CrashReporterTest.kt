/*
 * Drives the crash reporter through the default uncaught exception handler that the app installs.
 * The recording handler set up before the app exists must receive the same throwable. The trace
 * file written for the app must start with a fixed header, replace the url, bearer token and
 * refresh token with markers, and keep the stack frames.
 */
package dev.calnonex.offleash.data

import dev.calnonex.offleash.OffleashApp
import dev.calnonex.offleash.stubs.StubServer
import org.junit.AfterClass
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The OffleashApp made from the manifest installs the crash reporter. Robolectric installs no default
 * handler (robolectric.installDefaultUncaughtExceptionHandler is off), and with none the reporter ends
 * the JVM, so a recording one stands behind it for the test.
 */
@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    companion object {
        /**
         * Started once for the whole class; its origin reaches the app through the offleash.origin
         * system property.
         */
        private lateinit var server: StubServer
        /**
         * The handler in place before this class ran, restored afterwards so later tests see it.
         */
        private var saved: Thread.UncaughtExceptionHandler? = null
        /**
         * Set by the recording handler when the reporter passes a throwable on.
         */
        private var handedOn: Throwable? = null

        @BeforeClass @JvmStatic fun start() {
            server = StubServer().start()
            System.setProperty("offleash.origin", server.origin)
            saved = Thread.getDefaultUncaughtExceptionHandler()
            // Installed before Robolectric creates the application for the test, so the reporter
            // finds it already there.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        }

        @AfterClass @JvmStatic fun stop() {
            Thread.setDefaultUncaughtExceptionHandler(saved)
            System.clearProperty("offleash.origin")
            server.stop()
        }
    }

    @Test
    fun uncaughtExceptionWritesAScrubbedTrace() {
        val app = RuntimeEnvironment.getApplication() as OffleashApp
        val crash = IllegalStateException("GET https://music.youtube.com/x?id=1 Bearer ya29.secret refresh_token=1//r")
        // Calls the handler the reporter installed directly, on the current thread, instead of
        // letting a thread die.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, handedOn)
        val trace = CrashReporter.read(CrashReporter.fileIn(app))!!
        assertTrue(trace, trace.startsWith("The app stopped unexpectedly at "))
        // The url becomes "[link removed]" and the values after Bearer and refresh_token= become
        // "[removed]", while the exception type and the other words stay.
        assertTrue(trace, "IllegalStateException: GET [link removed] Bearer [removed] refresh_token=[removed]\n" in trace)
        assertTrue(trace, "at dev.calnonex.offleash.data.CrashReporterTest.uncaughtExceptionWritesAScrubbedTrace" in trace)
    }
}
