/*
 * Callback object that hands each track it is invoked with to the queue controller's addToQueue.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track

internal class AddToQueueTrack(
    private val container: AppContainer,
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        container.queueController.addToQueue(track)
    }
}
