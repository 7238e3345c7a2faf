/*
 * Fetches a track's related tracks from the client by its video id.
 */
package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.Track

internal suspend fun QueueController.relatedTracks(track: Track): List<Track> = client.related(track.videoId)
