/*
 * Draws the repeat icon from the queue state: a repeat-one symbol for RepeatMode.ONE and the plain
 * repeat symbol for every other mode.
 */
package dev.calnonex.offleash.ui.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.playback.QueueUiState

internal class PlayerScreenRepeatModeIcon(
    private val queueState: State<QueueUiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The description is the lowercased mode name, so ONE gives "Repeat: one".
        Icon(
            imageVector = if (queueState.value.repeatMode == RepeatMode.ONE) Icons.Default.RepeatOne else Icons.Default.Repeat,
            contentDescription = "Repeat: ${queueState.value.repeatMode.name.lowercase()}",
            tint = if (queueState.value.repeatMode != RepeatMode.OFF) {
                // Any mode but OFF uses the primary colour; only OFF falls to the muted variant
                // below.
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}
