package dev.calnonex.offleash.playback

import android.net.Uri
import android.os.SystemClock

import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.data.DownloadedPlayback
import dev.calnonex.offleash.ui.ErrorMessages

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

import kotlin.coroutines.coroutineContext

/**
 * Picks a source in a fixed order: the downloaded file unless forceStream, then the prefetched
 * stash, then a network resolve. Each path returns after handing to the player at most once.
 */
internal suspend fun QueueController.resolveAndPlay(
    isRetry: Boolean,
    track: Track,
    preserveDiagnostics: Boolean,
    forceStream: Boolean,
    recoverySeekMs: Long,
    resumePlayback: Boolean,
    stashAtStart: QueueController.PrefetchedNext?,
) {
    // Retries and player-driven resolves log into the current attempt; anything else starts a new one.
    if (isRetry) diagnostics.log("resolve", "retry for track ${track.videoId}")
    else if (preserveDiagnostics) diagnostics.log("resolve", "player resolve for track ${track.videoId}")
    else diagnostics.startAttempt("track ${track.videoId} — ${track.title}")
    diagnostics.recordNetworkFrom(context)
    // A downloaded copy of the track plays without any network resolution; a failed lookup
    // falls back to the network.
    val localHit: DownloadedPlayback? = if (forceStream) null else try {
        localFileProvider(track)
    } catch (e: Exception) {
        diagnostics.log(
            "download",
            "local download lookup failed (${e.javaClass.simpleName}) — using the network",
        )
        null
    }
    if (localHit != null) {
        diagnostics.log(
            "download",
            "playing the downloaded file for track ${track.videoId} — no network resolution",
        )
        val uri = Uri.fromFile(localHit.file)
        handToPlayer(
            track, uri, localHit.mimeType,
            recoverySeekMs = recoverySeekMs,
            resumePlayback = resumePlayback)
        return
    }
    // Use the prefetched resolution when the verdict allows it; otherwise resolve over the network.
    if (stashAtStart != null) {
        // ageMs is the time since the stash was taken, on the monotonic clock: taken at 10_000
        // with now at 12_500 gives 2_500 ms.
        val took = prefetchConsumeVerdict(
            stashEntry = stashAtStart.entry,
            requested = track,
            isRetry = isRetry,
            recoverySeekMs = recoverySeekMs,
            ageMs = SystemClock.elapsedRealtime() - stashAtStart.takenAtMs,
        ) == PrefetchConsume.TAKE
        if (took) {
            val stashed = stashAtStart.playback
            diagnostics.log(
                "prefetch",
                "transition to ${track.videoId} served by the prefetched resolution — no resolve " +
                    "paid at the track boundary",
            )
            val uri = Uri.parse(stashed.info.url)
            handToPlayer(
                track, uri, stashed.info.mimeType,
                informativeUrl = stashed.info.url,
                windowBytes = stashed.windowBytes,
                recoverySeekMs = recoverySeekMs,
                resumePlayback = resumePlayback)
            return
        }
    }
    val playback: ResolvedPlayback
    try {
        // Reached only when neither a local file nor a prefetched stash was used, because both
        // earlier paths return.
        playback = resolveWithRoads(track, isRetry)
    } catch (c: CancellationException) {
        // A cancelled resolve clears the resolving flag only while it is still the current resolve
        // and no autoplay or radio job is running.
        if (resolveJob === coroutineContext[Job]) {
            // "!= true" treats a missing job the same as one that is not running.
            if (autoplayJob?.isActive != true && radioJob?.isActive != true) setResolving(false)
        }
        // Rethrown so cancellation still reaches the caller.
        throw c
    } catch (e: Exception) {
        // A failed autoplay track may be skipped; otherwise show the error and pause.
        if (trySkipFailedAutoplayTrack(track, "resolve", player.playWhenReady)) return
        setResolving(false)
        _namedError.value = ErrorMessages.userMessage(e)
        player.pause()
        syncPlaybackState()
        return
    }
    val uri = Uri.parse(playback.info.url)
    handToPlayer(
        track, uri, playback.info.mimeType,
        informativeUrl = playback.info.url,
        windowBytes = playback.windowBytes,
        recoverySeekMs = recoverySeekMs,
        resumePlayback = resumePlayback)
}
