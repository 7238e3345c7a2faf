package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.api.YoutubeiContext
import dev.calnonex.offleash.core.model.StreamInfo
import dev.calnonex.offleash.core.model.Track

/** Fetches fresh stream info for [track] with [pairContext] and the current quality. */
internal suspend fun QueueController.freshStreamInfo(track: Track, pairContext: YoutubeiContext): StreamInfo =
    client.streamInfo(track.videoId, pairContext, qualityProvider())
