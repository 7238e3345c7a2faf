/*
 * Adds a picked track to an existing local playlist, as a function value the player screen can
 * call.
 */
package dev.calnonex.offleash.ui.player

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlayerScreenAddToPlaylistAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : (LocalPlaylist, Track) -> Unit {
    override fun invoke(playlist: LocalPlaylist, picked: Track) {
        // Returns at once; the store write finishes later inside scope.
        scope.launch {
            container.localPlaylistStore.addTrack(playlist.id, picked)
        }
    }
}
