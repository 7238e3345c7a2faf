package dev.calnonex.offleash.playback

/**
 * Classifies player errors into recovery actions. Pure — no android deps.
 *
 * Returns the action to take given the full context of the error.
 * Side-effects (re-resolve, re-prepare) are executed by the caller.
 */
internal fun playerErrorRecoveryDecision(
    errorCode: Int,
    httpStatus: Int?,
    isLocalPlayback: Boolean,
    localFallbackUsed: Boolean,
    refusedRetryUsed: Boolean,
    ioRecoveryAttempts: Int,
    hasNextTrack: Boolean,
    cascadeSkips: Int = 0,
    queueSize: Int = Int.MAX_VALUE,
): PlayerErrorRecoveryAction = when {
    // Local-playback fallback takes priority.
    isLocalPlayback -> {
        // Local playback gets one fallback to streaming, then surfaces the error. This branch
        // comes before the 403 and IO rules, so local errors never re-resolve or skip.
        if (!localFallbackUsed) PlayerErrorRecoveryAction.FALLBACK_TO_STREAM
        else PlayerErrorRecoveryAction.SURFACE_ERROR
    }

    // A 403 gets one re-resolve; a second 403 after that retry falls through
    // to the other rules.
    httpStatus == 403 && !refusedRetryUsed -> PlayerErrorRecoveryAction.RE_RESOLVE_REFUSED

    // IO errors (dropped network, CDN reset): re-resolve and retry a bounded
    // number of times.
    isIoPlayerError(errorCode) && ioRecoveryAttempts < MAX_STREAM_RECOVERY_ATTEMPTS ->
        PlayerErrorRecoveryAction.RE_RESOLVE_IO

    // IO errors after exhausting retries: skip to next track if available,
    // but only if we haven't already cascaded through the entire queue.
    isIoPlayerError(errorCode) && hasNextTrack && cascadeSkips < (queueSize - 1) ->
        PlayerErrorRecoveryAction.SKIP_TO_NEXT

    else -> PlayerErrorRecoveryAction.SURFACE_ERROR
}

/**
 * True if the current player error is stale, i.e. a resolve is currently
 * in flight.
 *
 * @param resolveInFlight  true if a resolve is currently in flight.
 */
internal fun playerErrorIsStale(resolveInFlight: Boolean): Boolean = resolveInFlight

/** Maximum IO-error re-resolve attempts before giving up. */
internal const val MAX_STREAM_RECOVERY_ATTEMPTS = 3

/** IO error codes occupy the 2000..2999 range. */
internal fun isIoPlayerError(errorCode: Int): Boolean =
    errorCode in 2000 until 3000

/** What [playerErrorRecoveryDecision] tells the controller to do about a player error. */
internal enum class PlayerErrorRecoveryAction {
    FALLBACK_TO_STREAM,
    RE_RESOLVE_REFUSED,
    RE_RESOLVE_IO,
    SKIP_TO_NEXT,
    SURFACE_ERROR,
}
