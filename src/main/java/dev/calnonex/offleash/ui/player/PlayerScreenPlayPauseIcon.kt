/*
 * Draws a 40 dp play or pause icon, tinted for a primary-coloured background, chosen from the
 * playback state holder.
 */
package dev.calnonex.offleash.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.calnonex.offleash.playback.PlaybackUiState

internal class PlayerScreenPlayPauseIcon(
    private val playbackState: State<PlaybackUiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading playbackState.value inside the composable makes Compose redraw when isPlaying
        // changes; the icon and its description always flip together.
        Icon(
            imageVector = if (playbackState.value.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = if (playbackState.value.isPlaying) "Pause" else "Play",
            modifier = Modifier.size(40.dp),
            tint = MaterialTheme.colorScheme.onPrimary,
        )
    }
}
