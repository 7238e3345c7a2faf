/*
 * Holds string values in a map for the lifetime of the instance; a later put under the same key
 * overwrites the earlier value.
 */
package dev.calnonex.offleash.data

/** In-memory [KeyValueStore]. */
class InMemoryKeyValueStore : KeyValueStore {
    private val values = mutableMapOf<String, String>()

    override fun getString(key: String): String? = values[key]

    override fun putString(key: String, value: String) {
        values[key] = value
    }
}
