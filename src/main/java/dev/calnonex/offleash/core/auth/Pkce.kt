package dev.calnonex.offleash.core.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * PKCE primitives for the OAuth flow. Pure: the byte source is injected.
 *
 * Only the `S256` challenge method is ever produced.
 */
object Pkce {
    /** A 32-byte verifier encodes to 43 base64url chars — the RFC 7636 minimum. */
    const val VERIFIER_BYTES = 32

    /** A 16-byte state encodes to 22 base64url chars. */
    const val STATE_BYTES = 16

    private val base64Url = Base64.getUrlEncoder().withoutPadding()

    /**
     * A fresh `code_verifier`: the unreserved-alphabet subset
     * `[A-Z] [a-z] [0-9] - . _ ~`. [base64Url] uses `- _`, and with no padding
     * written the result is a strict subset of that alphabet.
     */
    fun newVerifier(random: SecureRandom): String {
        val bytes = ByteArray(VERIFIER_BYTES)
        random.nextBytes(bytes)
        return base64Url.encodeToString(bytes)
    }

    /** A fresh CSRF `state` for one attempt, base64url-encoded. */
    fun newState(random: SecureRandom): String {
        val bytes = ByteArray(STATE_BYTES)
        random.nextBytes(bytes)
        return base64Url.encodeToString(bytes)
    }

    /**
     * The `S256` `code_challenge`: base64url(SHA-256(verifier)), no padding.
     * The verifier is ASCII by construction, so the byte encoding is fixed
     * rather than platform-default.
     */
    fun challengeS256(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII))
        return base64Url.encodeToString(digest)
    }

    /**
     * Structural validation: length 43..128 and only unreserved characters.
     */
    fun isValidVerifier(verifier: String): Boolean =
        verifier.length in 43..128 &&
            verifier.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '.' || it == '_' || it == '~' }
}
