package dev.calnonex.offleash.data

import android.content.Context
import dev.calnonex.offleash.core.playback.QualityPreference
import dev.calnonex.offleash.playback.MAX_PLAYBACK_SPEED
import dev.calnonex.offleash.playback.MIN_PLAYBACK_SPEED
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the locally liked set, the YouTube-Music-seeded subset, the stream and download
 * quality preferences, the audio-version prompt preference, the auto-download-liked toggle
 * and the playback speed settings.
 *
 * Built on [KeyValueStore], which is String-only: booleans are stored as `"true"`/`"false"`
 * and enums by their name.
 */
class AppPreferences(private val store: KeyValueStore) {

    // Property initializers run in declaration order; each read method below only touches
    // `store` and the companion defaults.
    /** The user's radio stream-quality preference, as observable state for the UI. */
    private val _streamQualityFlow = MutableStateFlow(readStreamQuality())
    val streamQualityFlow: StateFlow<QualityPreference> = _streamQualityFlow.asStateFlow()

    /**
     * The audio-version prompt preference, as observable state for Settings.
     * Defaulted off (see [DEFAULT_AUDIO_VERSION_IN_RADIO]).
     */
    private val _audioVersionInRadioFlow = MutableStateFlow(readAudioVersionInRadio())
    val audioVersionInRadioFlow: StateFlow<Boolean> = _audioVersionInRadioFlow.asStateFlow()

    /** The user's download-quality preference, as observable state for the UI. */
    private val _downloadQualityFlow = MutableStateFlow(readDownloadQuality())
    val downloadQualityFlow: StateFlow<DownloadQuality> = _downloadQualityFlow.asStateFlow()

    /** The auto-download-liked toggle, as observable state for the UI. */
    private val _autoDownloadLikedFlow = MutableStateFlow(readBoolean(KEY_AUTO_DOWNLOAD_LIKED, DEFAULT_AUTO_DOWNLOAD_LIKED))
    val autoDownloadLikedFlow: StateFlow<Boolean> = _autoDownloadLikedFlow.asStateFlow()

    /**
     * The user's radio stream-quality preference. Reading it also brings
     * [streamQualityFlow] up to date with the stored value.
     */
    var streamQuality: QualityPreference
        get() {
            val fresh = readStreamQuality()
            if (_streamQualityFlow.value != fresh) _streamQualityFlow.value = fresh
            return fresh
        }
        set(value) {
            store.putString(KEY_STREAM_QUALITY, value.name)
            _streamQualityFlow.value = value
        }

    /**
     * The "ask which audio version before playing" prompt preference. Reading it also brings
     * [audioVersionInRadioFlow] up to date with the stored value.
     */
    var audioVersionInRadio: Boolean
        get() {
            val fresh = readAudioVersionInRadio()
            if (_audioVersionInRadioFlow.value != fresh) _audioVersionInRadioFlow.value = fresh
            return fresh
        }
        set(value) {
            store.putString(KEY_AUDIO_VERSION_IN_RADIO, value.toString())
            _audioVersionInRadioFlow.value = value
        }

    /** Only the literal text `"true"` (trimmed, case-insensitive) counts as enabled. */
    private fun readAudioVersionInRadio(): Boolean {
        val raw = try {
            store.getString(KEY_AUDIO_VERSION_IN_RADIO)
        } catch (e: Exception) {
            null
        }
        return raw?.trim()?.lowercase() == "true"
    }

    /**
     * The local liked set. Read from the combined liked-state value when present, otherwise
     * from the legacy newline-delimited value.
     */
    fun localLikedVideoIds(): Set<String> {
        combinedLikedState()?.let { return it.first }
        val raw = try {
            store.getString(KEY_LOCAL_LIKED_IDS)
        } catch (e: Exception) {
            null
        }
        return raw
            ?.split('\n')
            ?.asSequence()
            ?.map(String::trim)
            ?.filter { isStorableLikedId(it) }
            ?.toSet()
            ?: emptySet()
    }

    fun setLocalLikedVideoIds(ids: Set<String>) {
        combinedLikedState()?.let { setLikedState(ids, it.second); return }
        store.putString(KEY_LOCAL_LIKED_IDS, ids.filter(String::isNotBlank).sorted().joinToString("\n"))
    }

    /**
     * Persist both the local liked set and the YTM-seeded subset in one value: the local ids,
     * then [SEEDED_MARKER], then the seeded ids, one per line.
     */
    fun setLikedState(localIds: Set<String>, seededIds: Set<String>) {
        val local = localIds.filter(::isStorableLikedId).sorted()
        val seeded = seededIds.filter(::isStorableLikedId).sorted()
        store.putString(KEY_LIKED_STATE, (local + SEEDED_MARKER + seeded).joinToString("\n"))
    }

    /** An id can be stored only if it is non-blank, is not the marker, and has no line break. */
    private fun isStorableLikedId(id: String): Boolean =
        id.isNotBlank() &&
            id != SEEDED_MARKER &&
            '\n' !in id &&
            '\r' !in id

    /** The (local, seeded) sets from the combined value, or null if it is absent or has no marker. */
    private fun combinedLikedState(): Pair<Set<String>, Set<String>>? {
        val raw = try {
            store.getString(KEY_LIKED_STATE)
        } catch (e: Exception) {
            return null
        } ?: return null
        val lines = raw.split('\n')
        val marker = lines.indexOf(SEEDED_MARKER)
        if (marker < 0) return null
        val liked = lines.subList(0, marker)
            .asSequence()
            .map { it.trim() }
            .filter { isStorableLikedId(it) }
            .toSet()
        val seeded = lines.subList(marker + 1, lines.size)
            .asSequence()
            .map { it.trim() }
            .filter { isStorableLikedId(it) }
            .toSet()
        return liked to seeded
    }

    /** The subset of [localLikedVideoIds] that was seeded from YouTube Music. */
    fun seededLikedVideoIds(): Set<String> {
        combinedLikedState()?.let { return it.second }
        val raw = try {
            store.getString(KEY_SEEDED_LIKED_IDS)
        } catch (e: Exception) {
            null
        }
        return raw
            ?.split('\n')
            ?.asSequence()
            ?.map(String::trim)
            ?.filter { isStorableLikedId(it) }
            ?.toSet()
            ?: emptySet()
    }

    fun setSeededLikedVideoIds(ids: Set<String>) {
        combinedLikedState()?.let { setLikedState(it.first, ids); return }
        store.putString(KEY_SEEDED_LIKED_IDS, ids.filter(String::isNotBlank).sorted().joinToString("\n"))
    }

    /** Falls back to [DEFAULT_STREAM_QUALITY] for a missing, blank or unrecognized value. */
    private fun readStreamQuality(): QualityPreference {
        val raw = try {
            store.getString(KEY_STREAM_QUALITY)
        } catch (e: Exception) {
            null
        }
        if (raw.isNullOrBlank()) return DEFAULT_STREAM_QUALITY
        return try {
            QualityPreference.valueOf(raw)
        } catch (e: IllegalArgumentException) {
            DEFAULT_STREAM_QUALITY
        }
    }

    /**
     * The user's download-quality preference. Reading it also brings [downloadQualityFlow]
     * up to date with the stored value.
     */
    var downloadQuality: DownloadQuality
        get() {
            val fresh = readDownloadQuality()
            if (_downloadQualityFlow.value != fresh) _downloadQualityFlow.value = fresh
            return fresh
        }
        set(value) {
            store.putString(KEY_DOWNLOAD_QUALITY, value.name)
            _downloadQualityFlow.value = value
        }

    /** Falls back to [DEFAULT_DOWNLOAD_QUALITY] for a missing, blank or unrecognized value. */
    private fun readDownloadQuality(): DownloadQuality {
        val raw = try {
            store.getString(KEY_DOWNLOAD_QUALITY)
        } catch (e: Exception) {
            null
        }
        if (raw.isNullOrBlank()) return DEFAULT_DOWNLOAD_QUALITY
        return try {
            DownloadQuality.valueOf(raw)
        } catch (e: IllegalArgumentException) {
            DEFAULT_DOWNLOAD_QUALITY
        }
    }

    /** The quality a download is fetched at, resolving [DownloadQuality.FOLLOW_STREAM] to [streamQuality]. */
    fun effectiveDownloadQuality(): QualityPreference = when (downloadQuality) {
        DownloadQuality.FOLLOW_STREAM -> streamQuality
        DownloadQuality.LOW -> QualityPreference.LOW
        DownloadQuality.BALANCED -> QualityPreference.BALANCED
        DownloadQuality.HIGH -> QualityPreference.HIGH
    }

    /** Reads a `"true"`/`"false"` value; anything else yields [default]. */
    private fun readBoolean(key: String, default: Boolean): Boolean {
        val raw = try {
            store.getString(key)
        } catch (e: Exception) {
            null
        }
        return when (raw?.trim()?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> default
        }
    }

    /**
     * The auto-download-liked toggle. Reading it also brings [autoDownloadLikedFlow] up to
     * date with the stored value.
     */
    var autoDownloadLiked: Boolean
        get() {
            val fresh = readBoolean(KEY_AUTO_DOWNLOAD_LIKED, DEFAULT_AUTO_DOWNLOAD_LIKED)
            if (_autoDownloadLikedFlow.value != fresh) _autoDownloadLikedFlow.value = fresh
            return fresh
        }
        set(value) {
            store.putString(KEY_AUTO_DOWNLOAD_LIKED, value.toString())
            _autoDownloadLikedFlow.value = value
        }

    /**
     * The saved playback speed. A missing, unparseable, NaN or non-positive value reads as
     * [DEFAULT_PLAYBACK_SPEED]; anything else is clamped to 0.5..2.0 on read.
     */
    var playbackSpeed: Float
        get() {
            val raw = try {
                store.getString(KEY_PLAYBACK_SPEED)
            } catch (e: Exception) {
                null
            }
            val parsed = raw?.toFloatOrNull()
            return if (parsed != null && !parsed.isNaN() && parsed > 0f) {
                parsed.coerceIn(MIN_PLAYBACK_SPEED, MAX_PLAYBACK_SPEED)
            } else {
                DEFAULT_PLAYBACK_SPEED
            }
        }
        set(value) {
            store.putString(KEY_PLAYBACK_SPEED, value.toString())
        }

    var keepPitchAtSpeed: Boolean
        get() = readBoolean(KEY_KEEP_PITCH_AT_SPEED, DEFAULT_KEEP_PITCH_AT_SPEED)
        set(value) {
            store.putString(KEY_KEEP_PITCH_AT_SPEED, value.toString())
        }

    companion object {
        /** The `SharedPreferences` file [fromContext] opens. */
        const val PREFS_FILE_NAME = "offleash_prefs"

        /** Legacy newline-delimited local liked ids. */
        const val KEY_LOCAL_LIKED_IDS = "local_liked_video_ids"

        /**
         * The liked ids maintained as ONE value. When it is present it takes precedence over the
         * two legacy values.
         */
        const val KEY_LIKED_STATE = "liked_state_v2"
        const val SEEDED_MARKER = "@@seeded@@"

        /** Legacy newline-delimited YTM-seeded ids. */
        const val KEY_SEEDED_LIKED_IDS = "seeded_liked_video_ids"

        /** Stored by [QualityPreference.name]. */
        const val KEY_STREAM_QUALITY = "stream_quality"

        /** Stored as the literal text `"true"`/`"false"`. */
        const val KEY_AUDIO_VERSION_IN_RADIO = "audio_version_in_radio"

        const val DEFAULT_AUDIO_VERSION_IN_RADIO = false

        /** Stored by [DownloadQuality.name]. */
        const val KEY_DOWNLOAD_QUALITY = "download_quality"

        /** Stored as the literal text `"true"`/`"false"`. */
        const val KEY_AUTO_DOWNLOAD_LIKED = "auto_download_liked"

        val DEFAULT_STREAM_QUALITY = QualityPreference.LOW
        val DEFAULT_DOWNLOAD_QUALITY = DownloadQuality.FOLLOW_STREAM

        /** Defaulted OFF. */
        const val DEFAULT_AUTO_DOWNLOAD_LIKED = false

        const val KEY_PLAYBACK_SPEED = "playback_speed"
        const val DEFAULT_PLAYBACK_SPEED = 1.0f
        const val KEY_KEEP_PITCH_AT_SPEED = "keep_pitch_at_speed"
        const val DEFAULT_KEEP_PITCH_AT_SPEED = true

        /** Opens the [PREFS_FILE_NAME] preferences as a [SharedPreferencesKeyValueStore]. */
        fun fromContext(context: Context): AppPreferences = AppPreferences(
            SharedPreferencesKeyValueStore(context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)),
        )
    }
}
