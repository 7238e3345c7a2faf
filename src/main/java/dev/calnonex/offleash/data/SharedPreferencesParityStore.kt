package dev.calnonex.offleash.data

import android.content.SharedPreferences

/**
 * [ParityKeyValueStore] backed by [SharedPreferences].
 *
 * All values — strings and booleans alike — are stored as strings. On Android,
 * SharedPreferences is typed: a key seeded via string setters can't be read back via
 * `prefs.getBoolean()`, so this implementation reads raw via `getString` and parses the
 * canonical "true"/"false" forms.
 */
class SharedPreferencesParityStore(private val prefs: SharedPreferences) : ParityKeyValueStore {
    override fun getString(key: String): String? = prefs.getString(key, null)
    override fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        // getString can throw ClassCastException when the key was stored with a different type;
        // catch it and attempt native Boolean as a fallback.
        return try {
            // Trimmed and lowercased, so " TRUE " reads as true; any other text returns
            // defaultValue.
            when (prefs.getString(key, null)?.trim()?.lowercase()) {
                "true"  -> true
                "false" -> false
                else    -> defaultValue
            }
        } catch (_: ClassCastException) {
            // Reached when the key holds a non-string value, such as a natively stored boolean.
            try {
                prefs.getBoolean(key, defaultValue)
            } catch (_: Exception) {
                // Other stored types, such as an int or float, also fall back to defaultValue.
                defaultValue
            }
        }
    }
    override fun putBoolean(key: String, value: Boolean) {
        // Stored as a string; getBoolean parses it back.
        prefs.edit().putString(key, value.toString()).apply()
    }
}
