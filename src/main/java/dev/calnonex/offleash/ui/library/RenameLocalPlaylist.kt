/*
 * Renames a local playlist through the container's store, passing only its id and the new name.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist

internal suspend fun renameLocalPlaylist(container: AppContainer, pl: LocalPlaylist, name: String) {
  container.localPlaylistStore.renamePlaylist(pl.id, name)
}
