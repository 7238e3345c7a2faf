package dev.calnonex.offleash.ui

import androidx.media3.common.PlaybackException
import dev.calnonex.offleash.core.error.OffleashException
import java.io.IOException

/** The one-line text shown to the user for a failure. */
object ErrorMessages {
    /**
     * The app's own errors carry their wording; a player error names its code; anything else gets
     * a plain line naming its class, never its message.
     */
    fun userMessage(t: Throwable): String = when (t) {
        is OffleashException -> t.message ?: "Something went wrong (${t.javaClass.simpleName})."
        is PlaybackException -> "Playback failed (${t.errorCodeName})."
        is IOException -> "Couldn't reach YouTube Music — check your connection."
        else -> "Something went wrong (${t.javaClass.simpleName})."
    }
}
