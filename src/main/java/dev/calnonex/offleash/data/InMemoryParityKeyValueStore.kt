/*
 * Stores everything, booleans included, as strings in one map, so a value written by putBoolean
 * can be read back through getString as "true" or "false".
 */
package dev.calnonex.offleash.data

/** In-memory [ParityKeyValueStore]; booleans are kept as their string form. */
class InMemoryParityKeyValueStore : ParityKeyValueStore {
    private val strings = mutableMapOf<String, String>()

    override fun getString(key: String): String? = strings[key]

    override fun putString(key: String, value: String) {
        strings[key] = value
    }

    /**
     * Trims and ignores case, so " TRUE " reads as true; any other text, or a missing key, returns
     * defaultValue.
     */
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        when (strings[key]?.trim()?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> defaultValue
        }

    override fun putBoolean(key: String, value: Boolean) {
        strings[key] = value.toString()
    }
}
