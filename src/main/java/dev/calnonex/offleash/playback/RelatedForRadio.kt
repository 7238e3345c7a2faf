package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.Track

/**
 * The related tracks of [track], fetched through the API client for radio.
 */
private suspend fun QueueController.relatedForRadio(track: Track): List<Track> = client.related(track.videoId)
