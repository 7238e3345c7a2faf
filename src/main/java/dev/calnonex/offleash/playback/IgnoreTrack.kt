/*
 * Accepts any track and always returns null, typed as Nothing?.
 */
package dev.calnonex.offleash.playback

import dev.calnonex.offleash.core.model.Track

internal fun ignoreTrack(track: Track): Nothing? = null
