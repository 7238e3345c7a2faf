/*
 * Creates a new local playlist with the given name and puts the picked track in it.
 */
package dev.calnonex.offleash.ui.player

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlayerScreenCreatePlaylistAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
) : (String, Track) -> Unit {
    override fun invoke(name: String, picked: Track) {
        scope.launch {
            // Both steps share one coroutine, so the track is added only after creation returns
            // the new id.
            val created = container.localPlaylistStore.createPlaylist(name)
            container.localPlaylistStore.addTrack(created.id, picked)
        }
    }
}
