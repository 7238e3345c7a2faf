package dev.calnonex.offleash.playback

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.calnonex.offleash.OffleashApp
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.stubs.StubServer
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** A catalogue-free track for the pure rules. */
internal fun track(id: String) = Track(id, "Title $id", listOf("Artist"), null, null, null, 180, null)

/** The stand-in servers, started once; call [pointAppAtStubs] before the Application is created. */
internal val stubs: StubServer by lazy { StubServer().start() }

internal fun pointAppAtStubs() {
    System.setProperty("offleash.origin", stubs.origin)
    // Robolectric then binds AppContainer's MediaController to the real PlaybackService.
    System.setProperty("robolectric.bindRealServices", "true")
}

/** The app as Robolectric builds it from the manifest. */
internal val app: OffleashApp get() = ApplicationProvider.getApplicationContext()

/**
 * Runs the main looper [stepMs] of fake time at a go (the player's thread and the IO work run on
 * their own) until [done]; fails after [timeoutMs] of real time.
 */
internal fun runUntil(stepMs: Long = 100L, timeoutMs: Long = 30_000L, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(5)
    }
}
