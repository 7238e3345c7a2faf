package dev.calnonex.offleash.core.playback

/** Which audio bitrate to pick; see [StreamResolver.resolve] for the caps. */
enum class QualityPreference { LOW, BALANCED, HIGH }
