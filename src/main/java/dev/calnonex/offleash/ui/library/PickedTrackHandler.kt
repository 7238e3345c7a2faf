/*
 * Adds a picked track to a target local playlist by launching the store call on the given scope,
 * so invoke never waits for it to finish.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PickedTrackHandler(
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : (LocalPlaylist, Track) -> Unit {
    override fun invoke(target: LocalPlaylist, picked: Track) {
        scope.launch { container.localPlaylistStore.addTrack(target.id, picked) }
    }
}
