/*
 * Wraps creating a playlist and adding one track as a function value, so callers can fire both
 * without suspending.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreatePlaylistAndAddTrack(
  private val scope: CoroutineScope,
  private val container: AppContainer,
) : (String, Track) -> Unit {
  override fun invoke(name: String, track: Track) {
    scope.launch {
      val playlist = container.localPlaylistStore.createPlaylist(name)
      // Runs only after creation returns, since it needs the new playlist's id.
      container.localPlaylistStore.addTrack(playlist.id, track)
    }
  }
}
