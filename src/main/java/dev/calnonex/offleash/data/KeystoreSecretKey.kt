/*
 * Supplies AES keys held in the Android Keystore by alias and memoizes them in a process-wide map,
 * so the keystore is opened only on a cache miss. getOrCreate checks the cache, then loads an
 * existing entry or generates one. regenerate replaces the entry and overwrites the cached key, so
 * later getOrCreate calls return the new key.
 */
package dev.calnonex.offleash.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal object KeystoreSecretKey {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private val cache = ConcurrentHashMap<String, SecretKey>()

    fun getOrCreate(alias: String): SecretKey {
        // A cached key is returned without opening the keystore.
        cache[alias]?.let { return it }
        val key = loadOrCreate(alias)
        cache[alias] = key
        return key
    }

    private fun loadOrCreate(alias: String): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }
        return try {
            generate(keyStore, alias)
        } catch (e: Exception) {
            // Generation failed: drop whatever entry sits under the alias and try once more.
            runCatching { keyStore.deleteEntry(alias) }
            // If this second attempt fails, the exception is not caught and reaches the caller.
            generate(keyStore, alias)
        }
    }

    /** Delete and replace the alias key. */
    fun regenerate(alias: String): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        runCatching { keyStore.deleteEntry(alias) }
        return generate(keyStore, alias).also { cache[alias] = it }
    }

    private fun generate(keyStore: KeyStore, alias: String): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // Keys are 256-bit AES for GCM with no padding, usable for both encryption and decryption.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(false)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }
}
