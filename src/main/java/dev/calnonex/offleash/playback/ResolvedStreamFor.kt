package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.auth.AuthSession
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.playback.PlaybackResolver
import dev.calnonex.offleash.core.playback.ResolvedStream

/** Resolves [track] through [resolver] with the current quality and stored bearer. */
internal suspend fun QueueController.resolvedStreamFor(
    resolver: PlaybackResolver,
    track: Track,
    auth: AuthSession?,
    forceFresh: Boolean,
): ResolvedStream = resolver.resolve(
    videoId = track.videoId,
    auth = auth,
    quality = qualityProvider(),
    bearerToken = bearerProvider(),
    forceFresh = forceFresh,
)
