package dev.calnonex.offleash.core.auth

import dev.calnonex.offleash.core.parse.asObj
import dev.calnonex.offleash.core.parse.str
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

/**
 * Parsing, merging and normalizing of session cookie strings.
 */
object SessionCookies {
    fun parseCookieString(raw: String): Map<String, String> = buildMap {
        for (pair in raw.split(';')) {
            val trimmed = pair.trim()
            if (trimmed.isEmpty()) continue
            val eq = trimmed.indexOf('=')
            if (eq <= 0) continue
            val name = trimmed.substring(0, eq).trim()
            if (name.isEmpty()) continue
            put(name, trimmed.substring(eq + 1).trim())
        }
    }

    /** The session-cookie subset of a cookie string, in [SESSION_COOKIE_NAMES] order. */
    fun extractSubset(raw: String): Map<String, String> {
        val parsed = parseCookieString(raw)
        return buildMap {
            for (name in SESSION_COOKIE_NAMES) {
                parsed[name]?.let { put(name, it) }
            }
        }
    }

    /**
     * Merges session-cookie subsets, the first non-blank value per name
     * winning; a blank value is kept only when no subset has a non-blank one.
     */
    fun mergeSubsets(subsets: List<Map<String, String>>): Map<String, String> = buildMap {
        for (name in SESSION_COOKIE_NAMES) {
            val value = subsets.firstNotNullOfOrNull { subset -> subset[name]?.takeIf { it.isNotBlank() } }
                ?: subsets.firstNotNullOfOrNull { subset -> subset[name] }
            if (value != null) put(name, value)
        }
    }

    /**
     * Build a Cookie header from the given cookies.
     */
    fun synthesizeCookieString(cookies: Map<String, String>): String =
        cookies.entries.joinToString(separator = "; ") { (name, value) -> "$name=$value" }

    /** Netscape `#HttpOnly_` rows are real cookies with a variant Netscape prefix. */
    private const val NETSCAPE_HTTP_ONLY_PREFIX = "#HttpOnly_"

    /**
     * The cookie a session hash is signed with: `SAPISID` if non-blank, else
     * the fallback cookie if non-blank.
     */
    fun hashSource(cookies: Map<String, String>): String? =
        cookies["SAPISID"]?.takeIf { it.isNotBlank() }
            ?: cookies["__Secure-3PAPISID"]?.takeIf { it.isNotBlank() }

    /**
     * The minimal shape of a complete session: a signable hash source, backed
     * by a non-blank session cookie or `LOGIN_INFO`.
     */
    fun isPlausibleSession(cookies: Map<String, String>): Boolean =
        hashSource(cookies) != null &&
            (!cookies["SID"].isNullOrBlank() || !cookies["LOGIN_INFO"].isNullOrBlank())

    fun missingSessionPieces(cookies: Map<String, String>): List<String> = buildList {
        if (hashSource(cookies) == null) add("hash source (SAPISID or __Secure-3PAPISID)")
        if (cookies["SID"].isNullOrBlank() && cookies["LOGIN_INFO"].isNullOrBlank()) {
            add("session id (SID or LOGIN_INFO)")
        }
    }

    /**
     * Normalize the accepted paste shapes into one `name=value; name=value`
     * Cookie-header string: a JSON cookie array, a Netscape cookie-file
     * export, or a Cookie header with quotes (either style) or a leading
     * `Cookie:` label wrapped around it.
     */
    fun normalizePastedCookie(raw: String): NormalizedPaste {
        val text = raw.trim()
        if (text.startsWith("[")) {
            parseJsonCookieArray(text)?.let { members ->
                return NormalizedPaste(synthesizeCookieString(members), PastedCookieShape.JSON_COOKIE_ARRAY, members.size)
            }
        }
        parseNetscapeCookieLines(text)?.let { members ->
            return NormalizedPaste(synthesizeCookieString(members), PastedCookieShape.NETSCAPE_COOKIE_FILE, members.size)
        }
        val folded = cleanPastedHeader(text)
        return NormalizedPaste(folded, PastedCookieShape.COOKIE_HEADER, parseCookieString(folded).count())
    }

    /** Strips one layer of matching quotes (either style) plus whitespace. */
    private fun unwrapQuotes(s: String): String {
        var t = s.trim()
        if (t.length >= 2 && ((t.first() == '"' && t.last() == '"') || (t.first() == '\'' && t.last() == '\''))) {
            t = t.substring(1, t.length - 1).trim()
        }
        return t
    }

    private fun cleanPastedHeader(text: String): String {
        var t = unwrapQuotes(text)
        if (t.regionMatches(0, "cookie:", 0, 7, ignoreCase = true)) {
            t = unwrapQuotes(t.substring(7))
        }
        return t.split(';', '\n', '\r', '\t')
            .map { it.trim().trim('\'', '"').trim() }
            .filter { it.isNotEmpty() }
            .joinToString("; ")
    }

    /**
     * `[{"name":…,"value":…}, …]`. An empty array is "not this shape" (null),
     * not a zero-cookie success.
     */
    private fun parseJsonCookieArray(text: String): Map<String, String>? {
        val root = runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonArray ?: return null
        val members = buildMap {
            for (element in root) {
                val obj = asObj(element) ?: continue
                val name = str(obj, "name")?.takeIf { it.isNotBlank() } ?: continue
                str(obj, "value")?.let { put(name, it) }
            }
        }
        return members.takeIf { it.isNotEmpty() }
    }

    /**
     * Netscape cookie file: `domain, includeSubdomains, path, secure, expiry,
     * name, value` tab-separated; `#` comment/header lines skipped, except the
     * `#HttpOnly_` prefix, which flags a real cookie row. Requires the full
     * seven-column shape.
     */
    private fun parseNetscapeCookieLines(text: String): Map<String, String>? {
        val members = buildMap {
            for (line in text.split('\n')) {
                val row = line.trimEnd('\r')
                if (row.isBlank()) continue
                val cookieRow = row.removePrefix(NETSCAPE_HTTP_ONLY_PREFIX)
                if (cookieRow.startsWith("#")) continue
                val cols = cookieRow.split('\t')
                if (cols.size != 7) continue
                val name = cols[5].trim()
                if (name.isEmpty()) continue
                put(name, cols[6].trim())
            }
        }
        return members.takeIf { it.isNotEmpty() }
    }
}
