package dev.calnonex.offleash.playback

import android.content.Intent

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

import dev.calnonex.offleash.OffleashApp

/**
 * Owns the [MediaSession] for the player held by [OffleashApp]'s container.
 * When-to-`stopSelf()` policy lives here, in [onTaskRemoved].
 */
class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // This assumes the application class is OffleashApp; any other class throws
        // ClassCastException here.
        val container = (application as OffleashApp).container
        // The session wraps the container's player together with the queue
        // controller for transport controls.
        val sessionPlayer = QueueTransportPlayer(
            player = container.player,
            queueController = container.queueController,
        )
        val session = MediaSession.Builder(this, sessionPlayer).build()
        mediaSession = session
        addSession(session)
        // Record that the service is running.
        container.playbackDiagnostics.recordServiceRunning(true)
    }

    /**
     * Every controller gets the same session, and null once onDestroy has run.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    /**
     * Swiping the app away does not stop playback. But when the player is
     * not set to play, the service stops itself so no orphan media
     * notification is left behind.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Comparing with false means a null session or player does not stop the service.
        if (mediaSession?.player?.playWhenReady == false) {
            stopSelf()
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Recording may fail during teardown; the session is released
        // regardless.
        try {
            // Same cast as in onCreate, inside the try so a failure cannot block the release
            // below.
            val container = (application as OffleashApp).container
            container.playbackDiagnostics.recordServiceRunning(false)
        } catch (e: Exception) {
        }
        mediaSession?.release()
        // Cleared so onGetSession stops handing out the released session.
        mediaSession = null
        super.onDestroy()
    }
}
