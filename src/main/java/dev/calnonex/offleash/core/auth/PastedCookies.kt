package dev.calnonex.offleash.core.auth

/** The cookies a music.youtube.com session is sent with, in `Cookie` header order. */
val SESSION_COOKIE_NAMES: List<String> = listOf(
    "SID", "HSID", "SSID", "APISID", "SAPISID",
    "__Secure-1PSID", "__Secure-3PSID", "__Secure-1PAPISID", "__Secure-3PAPISID",
    "LOGIN_INFO",
)

/** A pasted cookie text as one Cookie header, the shape it came in and how many cookies it held. */
data class NormalizedPaste(
    val cookieHeader: String,
    val shape: PastedCookieShape,
    val count: Int,
)

enum class PastedCookieShape { JSON_COOKIE_ARRAY, NETSCAPE_COOKIE_FILE, COOKIE_HEADER }
