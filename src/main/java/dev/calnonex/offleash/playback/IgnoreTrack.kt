package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.Track

/**
 * Accepts a track and always returns null, discarding it.
 */
internal fun IgnoreTrack(it: Track): Nothing? = null
