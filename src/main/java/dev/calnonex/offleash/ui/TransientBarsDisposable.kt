package dev.calnonex.offleash.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Shows the system bars again on dispose when transient mode, which hid them, is active. */
internal fun transientBarsDisposable(active: Boolean, window: Window?): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            // When not active, the bars were never hidden, so dispose leaves them as they are. With
            // no window there is no insets controller, so nothing is shown.
            if (active && window != null) {
                WindowCompat
                    .getInsetsController(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
