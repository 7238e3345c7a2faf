/*
 * Keeps three persisted settings, download quality and two on/off toggles, in a key-value store,
 * and mirrors each one in a StateFlow that observers can collect. Each flow starts from the
 * store's value at construction. Setters write the store and then the flow. Getters reread the
 * store and push the fresh value into the flow when it differs, so a value changed in the store
 * elsewhere reaches collectors on the next get. Any failure while reading falls back to a default
 * instead of throwing.
 */
package dev.calnonex.offleash.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Persisted defaults backed by a key-value store, so tests can inject their own. */
class ParityPreferences(
    private val store: ParityKeyValueStore,
) {
    private val _downloadQualityFlow = MutableStateFlow(readDownloadQuality())
    val downloadQualityFlow: StateFlow<DownloadQualityPreference> = _downloadQualityFlow.asStateFlow()

    private val _autoDownloadLikedFlow = MutableStateFlow(readBoolean(KEY_AUTO_DOWNLOAD_LIKED, DEFAULT_AUTO_DOWNLOAD_LIKED))
    val autoDownloadLikedFlow: StateFlow<Boolean> = _autoDownloadLikedFlow.asStateFlow()

    private val _audioVersionInRadioFlow = MutableStateFlow(
        readBoolean(KEY_AUDIO_VERSION_IN_RADIO, DEFAULT_AUDIO_VERSION_IN_RADIO),
    )
    val audioVersionInRadioFlow: StateFlow<Boolean> = _audioVersionInRadioFlow.asStateFlow()

    fun getDownloadQuality(): DownloadQualityPreference {
        val fresh = readDownloadQuality()
        if (_downloadQualityFlow.value != fresh) _downloadQualityFlow.value = fresh
        return fresh
    }

    fun setDownloadQuality(quality: DownloadQualityPreference) {
        // The store is written before the flow. A collector that reacts by calling the getter then
        // reads the new value, and does not push the old one back.
        store.putString(KEY_DOWNLOAD_QUALITY, quality.name)
        _downloadQualityFlow.value = quality
    }

    fun getAutoDownloadLiked(): Boolean {
        val fresh = readBoolean(KEY_AUTO_DOWNLOAD_LIKED, DEFAULT_AUTO_DOWNLOAD_LIKED)
        if (_autoDownloadLikedFlow.value != fresh) _autoDownloadLikedFlow.value = fresh
        return fresh
    }

    fun setAutoDownloadLiked(enabled: Boolean) {
        store.putBoolean(KEY_AUTO_DOWNLOAD_LIKED, enabled)
        _autoDownloadLikedFlow.value = enabled
    }

    fun getAudioVersionInRadio(): Boolean {
        val fresh = readBoolean(KEY_AUDIO_VERSION_IN_RADIO, DEFAULT_AUDIO_VERSION_IN_RADIO)
        if (_audioVersionInRadioFlow.value != fresh) _audioVersionInRadioFlow.value = fresh
        return fresh
    }

    fun setAudioVersionInRadio(enabled: Boolean) {
        store.putBoolean(KEY_AUDIO_VERSION_IN_RADIO, enabled)
        _audioVersionInRadioFlow.value = enabled
    }

    /**
     * A missing value, or any exception from the store, reaches fromStored as null.
     */
    private fun readDownloadQuality(): DownloadQualityPreference =
        DownloadQualityPreference.fromStored(
            try {
                store.getString(KEY_DOWNLOAD_QUALITY)
            } catch (e: Exception) {
                null
            },
        )

    private fun readBoolean(key: String, default: Boolean): Boolean =
        try {
            store.getBoolean(key, default)
        } catch (e: Exception) {
            default
        }

    companion object {
        const val KEY_DOWNLOAD_QUALITY = "download_quality"
        const val KEY_AUTO_DOWNLOAD_LIKED = "auto_download_liked"
        const val KEY_AUDIO_VERSION_IN_RADIO = "audio_version_in_radio"
        const val DEFAULT_AUTO_DOWNLOAD_LIKED = false
        const val DEFAULT_AUDIO_VERSION_IN_RADIO = false

        /**
         * Each call builds a new instance over the private offleash_prefs file. Separate instances
         * keep separate flows, so one sees another's writes only when a getter rereads the store.
         */
        fun fromContext(context: Context): ParityPreferences {
            val prefs = context.getSharedPreferences("offleash_prefs", Context.MODE_PRIVATE)
            return ParityPreferences(SharedPreferencesParityStore(prefs))
        }
    }
}
