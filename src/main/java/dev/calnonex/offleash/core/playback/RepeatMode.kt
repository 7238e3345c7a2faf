package dev.calnonex.offleash.core.playback

/** Queue repeat: OFF stops at the end, ONE repeats the track, ALL wraps the queue. */
enum class RepeatMode { OFF, ONE, ALL }
