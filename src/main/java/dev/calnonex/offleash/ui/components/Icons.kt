package dev.calnonex.offleash.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import dev.calnonex.offleash.playback.PlaybackUiState

/** Tab icons; the tab's label names it, so they carry no description of their own. */
@Composable
fun HomeIcon() = Icon(Icons.Default.Home, contentDescription = null)

@Composable
fun SearchIcon() = Icon(Icons.Default.Search, contentDescription = null)

@Composable
fun LibraryIcon() = Icon(Icons.Default.LibraryMusic, contentDescription = null)

@Composable
fun AboutIcon() = Icon(Icons.Default.Info, contentDescription = null)

/** Pause while playing, play otherwise; the description says what a tap does. */
@Composable
fun PlayPauseIcon(state: PlaybackUiState) = Icon(
    if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
    contentDescription = if (state.isPlaying) "Pause" else "Play",
)

@Composable
fun SkipNextIcon() = Icon(Icons.Default.SkipNext, contentDescription = "Next")
