package dev.calnonex.offleash.core.auth

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * A music.youtube.com cookie session: the cookies plus the computed `Authorization` header
 * and the account/page/visitor headers sent with authenticated requests.
 *
 * `Authorization: SAPISIDHASH <ts>_<sha1("<ts> <source> <origin>")>`, where the hash source is
 * picked from the cookies by [SessionCookies.hashSource].
 */
data class AuthSession(
    val cookies: Map<String, String>,
    val authUser: Int = 0,
    val pageId: String? = null,
    val visitorData: String? = null,
) {
    /** The non-blank session cookies named by `SESSION_COOKIE_NAMES`, as a `Cookie` header value. */
    fun cookieHeader(): String =
        SESSION_COOKIE_NAMES.mapNotNull { name ->
            cookies[name]?.takeIf { it.isNotBlank() }?.let { "$name=$it" }
        }.joinToString("; ")

    /** The SAPISIDHASH Authorization header, or null when no hash-source cookie is present. */
    @JvmOverloads
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun authorizationHeader(epochSeconds: Long, origin: String = DEFAULT_ORIGIN): String? {
        val source = SessionCookies.hashSource(cookies) ?: return null
        val digest = sha1Hex("$epochSeconds $source $origin")
        return "SAPISIDHASH ${epochSeconds}_$digest"
    }

    /** The full header map for an authenticated music.youtube.com POST. */
    @JvmOverloads
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun headers(epochSeconds: Long, origin: String = DEFAULT_ORIGIN): Map<String, String> = buildMap {
        put("Cookie", cookieHeader())
        authorizationHeader(epochSeconds, origin)?.let { put("Authorization", it) }
        put("X-Goog-Authuser", authUser.toString())
        pageId?.let { put("X-Goog-Pageid", it) }
        visitorData?.let { put("X-Goog-Visitor-Id", it) }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun sha1Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    companion object {
        const val DEFAULT_ORIGIN = "https://music.youtube.com"
    }
}
