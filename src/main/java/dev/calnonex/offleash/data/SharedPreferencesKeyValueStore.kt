/*
 * Adapts SharedPreferences to KeyValueStore, where a missing key reads as null.
 */
package dev.calnonex.offleash.data

import android.content.SharedPreferences

/** [KeyValueStore] backed by [SharedPreferences]. */
class SharedPreferencesKeyValueStore(private val prefs: SharedPreferences) : KeyValueStore {
    override fun getString(key: String): String? = prefs.getString(key, null)
    override fun putString(key: String, value: String) {
        // apply() updates memory immediately but writes to disk asynchronously, so the value may
        // not be saved to disk when this returns.
        prefs.edit().putString(key, value).apply()
    }
}
