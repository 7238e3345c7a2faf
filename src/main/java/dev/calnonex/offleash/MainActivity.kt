/*
 * Hosts the Compose UI on the app's shared container and copies the text of any ACTION_SEND
 * intent, whether at launch or on a later intent, into the container's pending Spotify share.
 */
package dev.calnonex.offleash

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

import dev.calnonex.offleash.ui.OffleashRoot

/** The launcher activity: hosts [OffleashRoot] and hands a shared link (ACTION_SEND text) to it. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the share that launched the activity is already stored when
        // the UI first composes.
        handleShare(intent)
        setContent { MaterialTheme { OffleashRoot((application as OffleashApp).container) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShare(intent)
    }

    private fun handleShare(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { (application as OffleashApp).container.pendingSpotifyShare.value = it }
    }
}
