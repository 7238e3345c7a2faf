package dev.calnonex.offleash.core.playback

import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.api.YoutubeiContexts
import dev.calnonex.offleash.core.auth.AuthSession
import dev.calnonex.offleash.core.error.AllRoadsRefused
import dev.calnonex.offleash.core.error.NetworkFailure
import dev.calnonex.offleash.core.error.OffleashException
import dev.calnonex.offleash.core.model.StreamInfo

/**
 * The pull chain for ONE track: given a videoId/auth, answers with a
 * [StreamInfo], trying the ROADS in order.
 *
 *   1. Only if signed-in: the accounted road (or, with a bearer token, the
 *      OAuth ANDROID_MUSIC road).
 *   2. Otherwise, or when the accounted road fails, the anonymous road: each
 *      context of [YoutubeiContexts.ANONYMOUS_ROAD] in turn. This is why a
 *      signed-OUT user still hears music, and the fallback when the accounted
 *      road is down.
 *
 * [AllRoadsRefused] is thrown only when both roads come up empty for a
 * signed-in user.
 *
 * Returns a [ResolvedStream] rather than a bare [StreamInfo] deliberately: it
 * records which road actually served this track, plus every attempt made, so
 * later consumers can ask instead of guessing.
 *
 * Resolutions are cached briefly per video, quality and auth (see
 * [cachedStream]).
 */
class PlaybackResolver(
    private val client: YoutubeiClient,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    // Guards streamCache on every read and write; the LinkedHashMap is not thread-safe.
    private val cacheLock = Any()

    // TTL + cap only bound staleness/leak. This cache just skips the common
    // resolve when the previous URL is still usable.
    private companion object {
        // 5 * 60 * 1000 = 300,000 ms.
        const val CACHE_TTL_MS = 5 * 60 * 1000L
        const val CACHE_MAX_ENTRIES = 64
    }

    /**
     * Composite key: the resolved stream depends on the quality preference and the
     * auth kind/fingerprint as well as the video id. A user switching quality or
     * swapping accounts must never consume a stream cached under different settings.
     */
    private data class CacheKey(
        val videoId: String,
        val quality: QualityPreference,
        val authScope: String,   // "anonymous" | "bearer" | "cookie"
        val authFingerprint: Int,
    )

    // Only a hash of the token or session goes into the key, not the credential itself.
    private fun cacheKey(
        videoId: String,
        quality: QualityPreference,
        auth: AuthSession?,
        bearerToken: String?,
    ) = CacheKey(
        videoId,
        quality,
        authScope = when {
            /**
             * A bearer token decides the scope even when a cookie session is also present.
             */
            bearerToken != null -> "bearer"
            auth != null -> "cookie"
            else -> "anonymous"
        },
        // Prefer the OAuth bearer when both are present, matching [resolve]'s call order.
        authFingerprint = bearerToken?.hashCode() ?: auth?.hashCode() ?: 0,
    )

    // Access-ordered LRU keyed by CacheKey → (insertionMillis, resolved stream).
    // Synchronized because resolves may come from different threads; an LRU map
    // is not thread-safe on its own.
    private val streamCache = LinkedHashMap<CacheKey, Pair<Long, ResolvedStream>>(
        CACHE_MAX_ENTRIES + 1, 0.75f, true,
    )

    private fun cachedStream(key: CacheKey): ResolvedStream? = synchronized(cacheLock) {
        val entry = streamCache[key] ?: return null
        // Example: stored at 1,000 ms, it is still served at 301,000 (age 300,000) and dropped at
        // 301,001.
        if (nowMs() - entry.first > CACHE_TTL_MS) { streamCache.remove(key); null } else entry.second
    }

    private fun cacheStream(key: CacheKey, resolved: ResolvedStream) = synchronized(cacheLock) {
        // At 64 entries the whole map is emptied instead of evicting only the eldest, so it never
        // holds more than 64.
        if (streamCache.size >= CACHE_MAX_ENTRIES) streamCache.clear() // bound memory; cheap reset
        streamCache[key] = nowMs() to resolved
    }

    /**
     * Resolve [videoId] via the OAuth bearer token if present (ANDROID_MUSIC,
     * music entitlement), else fall back to the normal cookie/anonymous path.
     */
    fun resolve(
        videoId: String,
        auth: AuthSession?,
        quality: QualityPreference = QualityPreference.HIGH,
        bearerToken: String?,
        forceFresh: Boolean = false,
    ): ResolvedStream {
        val key = cacheKey(videoId, quality, auth, bearerToken)
        // forceFresh skips the lookup only; the fresh result still replaces the cached one.
        if (!forceFresh) cachedStream(key)?.let { return it }
        return resolveWithBearer(videoId, auth, quality, bearerToken, forceFresh)
            .also { cacheStream(key, it) }
    }

    /**
     * Bearer path with a clearly-labelled fallback: a failed OAuth resolve is
     * recorded as an attempt and the normal path is tried instead.
     */
    private fun resolveWithBearer(
        videoId: String,
        auth: AuthSession?,
        quality: QualityPreference,
        bearerToken: String?,
        forceFresh: Boolean,
    ): ResolvedStream {
        if (bearerToken != null) {
            val bearerFailure: OffleashException = try {
                val info = client.streamInfoOAuth(videoId, bearerToken, quality)
                return ResolvedStream(
                    info,
                    servedVia = "account",
                    attempts = listOf(RoadAttempt("account", "served:ANDROID_MUSIC")),
                )
            } catch (e: OffleashException) {
                e
            } catch (e: Exception) {
                // Non-library exceptions become NetworkFailure carrying just the class name, so no
                // payload reaches the attempts list.
                NetworkFailure(e.javaClass.simpleName)
            }
            // Record the bearer failure (class name only, never payload), then
            // fall back to the normal path so a bearer blip never kills playback.
            val base = resolve(videoId, auth, quality, forceFresh)
            // The account attempt is prepended so attempts read in the order they were tried.
            return base.copy(attempts = listOf(RoadAttempt("account", "${bearerFailure.javaClass.simpleName}:ANDROID_MUSIC")) + base.attempts)
        }
        return resolve(videoId, auth, quality, forceFresh)
    }

    /**
     * @param auth the signed-in session, or null when signed out. A non-null
     * value makes the ACCOUNTED road available; a null value resolves via the
     * anonymous road only. [forceFresh] bypasses the re-resolve cache.
     */
    fun resolve(
        videoId: String,
        auth: AuthSession?,
        quality: QualityPreference = QualityPreference.HIGH,
        forceFresh: Boolean = false,
    ): ResolvedStream {
        val key = cacheKey(videoId, quality, auth, bearerToken = null)
        val hit = if (forceFresh) null else cachedStream(key)
        if (hit != null) return hit
        val resolved = resolveOnRoads(videoId, auth, quality)
        cacheStream(key, resolved)
        return resolved
    }

    private fun resolveOnRoads(
        videoId: String,
        auth: AuthSession?,
        quality: QualityPreference,
    ): ResolvedStream {
        // A signed-out failure rethrows the first anonymous failure, not AllRoadsRefused.
        if (auth == null) {
            // Signed-out: only the anonymous road exists.
            val (info, attempts) = resolveAnonymous(videoId, quality)
            return ResolvedStream(info, servedVia = "anonymous", attempts = attempts)
        }
        val accountFailure: OffleashException = try {
            val info = client.streamInfoAuthed(videoId, auth, quality)
            return ResolvedStream(info, servedVia = "account", attempts = listOf(RoadAttempt("account", "served")))
        } catch (e: OffleashException) {
            e
        } catch (e: Exception) {
            NetworkFailure(e.javaClass.simpleName)
        }

        // Accounted road failed — try every anonymous candidate before giving up.
        val attempts = mutableListOf(RoadAttempt("account", accountFailure.javaClass.simpleName))
        var firstAnonymousFailure: OffleashException? = null
        // Unlike resolveAnonymous, this loop keeps the account attempt at the head of the list and
        // ends in AllRoadsRefused.
        for (ctx in YoutubeiContexts.ANONYMOUS_ROAD) {
            try {
                val info = client.streamInfo(videoId, ctx, quality)
                attempts += RoadAttempt("anonymous", "served:${ctx.clientName}")
                return ResolvedStream(info, servedVia = "anonymous", attempts = attempts)
            } catch (e: Exception) {
                val failure = e as? OffleashException ?: NetworkFailure(e.javaClass.simpleName)
                if (firstAnonymousFailure == null) firstAnonymousFailure = failure
                attempts += RoadAttempt("anonymous", "${failure.javaClass.simpleName}:${ctx.clientName}")
            }
        }
        // NetworkFailure(null) stands in only when ANONYMOUS_ROAD has no contexts, so no anonymous
        // failure was recorded.
        throw AllRoadsRefused(accountFailure, firstAnonymousFailure ?: NetworkFailure(null))
    }

    /**
     * Try each [YoutubeiContexts.ANONYMOUS_ROAD] context in order; the first
     * that returns a stream wins. Returns the stream AND every attempt made,
     * naming the client that actually served it. Throws the first failure when
     * every context fails.
     */
    private fun resolveAnonymous(
        videoId: String,
        quality: QualityPreference,
    ): Pair<StreamInfo, List<RoadAttempt>> {
        val attempts = mutableListOf<RoadAttempt>()
        var firstFailure: OffleashException? = null
        for (ctx in YoutubeiContexts.ANONYMOUS_ROAD) {
            // The first context that answers returns at once; a failure is recorded and the loop
            // moves to the next context.
            return try {
                val info = client.streamInfo(videoId, ctx, quality).also {
                    attempts += RoadAttempt("anonymous", "served:${ctx.clientName}")
                }
                info to attempts
            } catch (e: Exception) {
                val failure = e as? OffleashException ?: NetworkFailure(e.javaClass.simpleName)
                if (firstFailure == null) firstFailure = failure
                attempts += RoadAttempt("anonymous", "${failure.javaClass.simpleName}:${ctx.clientName}")
                continue
            }
        }
        // Reached only when every context failed, or with no contexts at all.
        throw firstFailure ?: NetworkFailure(null)
    }
}
