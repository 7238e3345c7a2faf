/*
 * Deletes a local playlist from the container's store, identified only by its id.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist

internal suspend fun deleteLocalPlaylist(container: AppContainer, pl: LocalPlaylist) {
  container.localPlaylistStore.deletePlaylist(pl.id)
}
