package dev.calnonex.offleash.data

/** String-only key-value storage behind [AppPreferences]; null means the key is absent. */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
}

/** [KeyValueStore] plus booleans, for [ParityPreferences]. */
interface ParityKeyValueStore : KeyValueStore {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
}
