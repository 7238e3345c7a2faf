/*
 * Asks the shared queue controller to play the given track next, wrapped as a function value.
 */
package dev.calnonex.offleash.ui.player

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track

internal class PlayerScreenPlayNextAction(
    private val container: AppContainer,
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        container.queueController.playNext(track)
    }
}
