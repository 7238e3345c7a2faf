package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.Track

/**
 * The related tracks of [seed], fetched through the API client for autoplay.
 */
internal suspend fun QueueController.relatedForAutoplay(seed: Track): List<Track> =
    client.related(seed.videoId)
