/*
 * Gives each test subclass one StubServer per test class. It also gives them an HttpTransport
 * built by the app's own OkHttp setup, pointed at that server through the offleash.origin system
 * property.
 */
package dev.calnonex.offleash.core

import dev.calnonex.offleash.core.api.HttpTransport
import dev.calnonex.offleash.data.OkHttpTransport
import dev.calnonex.offleash.data.buildSharedClient
import dev.calnonex.offleash.playback.PlaybackDiagnostics
import dev.calnonex.offleash.stubs.StubServer
import org.junit.AfterClass
import org.junit.BeforeClass

/** Base of tests that run the project's client code against the stand-in server in stubs/ through the app's transport. */
abstract class Served {
    companion object {
        private lateinit var server: StubServer
        lateinit var transport: HttpTransport

        @BeforeClass @JvmStatic fun startServer() {
            server = StubServer().start()
            System.setProperty("offleash.origin", server.origin)
            // The origin only has to be visible while the shared client and transport are built.
            // The finally clears it even if building throws, so the property does not reach other
            // test classes.
            transport = try {
                OkHttpTransport(buildSharedClient(PlaybackDiagnostics()))
            } finally {
                System.clearProperty("offleash.origin")
            }
        }

        /**
         * Stops the server started in startServer once every test of the class has run.
         */
        @AfterClass @JvmStatic fun stopServer() = server.stop()
    }
}
