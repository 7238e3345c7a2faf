package dev.calnonex.offleash.data

/**
 * User-facing quality preference for downloads. The default is to follow the
 * stream selection; the other modes pick an explicit quality tier.
 */
enum class DownloadQualityPreference {
    /** Save the same format/quality as the stream (default). */
    FOLLOW_STREAM,
    LOW,
    BALANCED,
    HIGH;

    companion object {
        val DEFAULT: DownloadQualityPreference = FOLLOW_STREAM

        /** Tolerant of the stored string, defaulting to FOLLOW_STREAM. */
        fun fromStored(raw: String?): DownloadQualityPreference {
            if (raw.isNullOrBlank()) return DEFAULT
            return try {
                // valueOf matches exact, case-sensitive constant names. Renaming a constant sends
                // stored choices back to DEFAULT.
                valueOf(raw)
            } catch (_: IllegalArgumentException) {
                DEFAULT
            }
        }
    }
}

/** The download-quality name [AppPreferences] uses; the same constants. */
typealias DownloadQuality = DownloadQualityPreference
