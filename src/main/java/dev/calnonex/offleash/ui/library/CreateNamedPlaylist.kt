/*
 * Creates a local playlist with the given name through the container's store.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer

internal suspend fun createNamedPlaylist(container: AppContainer, name: String) {
  container.localPlaylistStore.createPlaylist(name)
}
