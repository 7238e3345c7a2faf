package dev.calnonex.offleash.core.api

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * One InnerTube client identity: what goes in a request's `context.client` and its headers.
 * Value equality, so two equal contexts count as the same browse config.
 *
 * @param needsVisitorId the player answers this client only with a visitor id.
 * @param clientExtras   further `context.client` fields this client sends.
 * @param origin         the Origin/Referer a web client sends, null for apps.
 */
data class YoutubeiContext(
    val clientName: String,
    val clientVersion: String,
    val userAgent: String,
    val needsVisitorId: Boolean,
    val clientExtras: Map<String, String> = emptyMap(),
    val origin: String? = null,
) {
    /** The request's `context` object; a [delegation] with a page id acts for that Brand Account. */
    fun toJson(delegation: BrowseDelegation? = null): JsonObject = buildJsonObject {
        putJsonObject("client") {
            put("clientName", clientName)
            put("clientVersion", clientVersion)
            put("hl", "en")
            put("gl", "US")
            clientExtras.forEach { (key, value) -> put(key, value) }
        }
        delegation?.pageId?.let { pageId -> putJsonObject("user") { put("onBehalfOfUser", pageId) } }
    }

    /** The headers every request of this client carries. */
    fun headers(): Map<String, String> = buildMap {
        put("Content-Type", "application/json")
        put("User-Agent", userAgent)
        origin?.let { put("Origin", it); put("Referer", "$it/") }
    }

    /** The InnerTube endpoint for [path], e.g. `browse` or `like/like`. */
    fun endpointUrl(path: String): String = "${YoutubeiContexts.BASE_URL}$path?prettyPrint=false"
}

/** The clients the app speaks as. */
object YoutubeiContexts {
    const val BASE_URL = "https://music.youtube.com/youtubei/v1/"

    val WEB_REMIX = YoutubeiContext(
        clientName = "WEB_REMIX",
        clientVersion = "1.20250310.01.00",
        userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
        needsVisitorId = false,
        origin = "https://music.youtube.com",
    )

    val ANDROID_MUSIC = YoutubeiContext(
        clientName = "ANDROID_MUSIC",
        clientVersion = "7.27.52",
        userAgent = "com.google.android.apps.youtube.music/7.27.52 (Linux; U; Android 14) gzip",
        needsVisitorId = true,
        clientExtras = mapOf("androidSdkVersion" to "34", "osName" to "Android", "osVersion" to "14"),
    )

    val IOS = YoutubeiContext(
        clientName = "IOS",
        clientVersion = "20.10.4",
        userAgent = "com.google.ios.youtube/20.10.4 (iPhone16,2; U; CPU iOS 18_3_2 like Mac OS X;)",
        needsVisitorId = true,
        clientExtras = mapOf("deviceMake" to "Apple", "deviceModel" to "iPhone16,2",
            "osName" to "iPhone", "osVersion" to "18.3.2.22D82"),
    )

    /** The contexts the anonymous road tries, in order. */
    val ANONYMOUS_ROAD: List<YoutubeiContext> = listOf(IOS, ANDROID_MUSIC, WEB_REMIX)
}

/** Acting for an account: the `authuser` index and, for a Brand Account, its page id. */
data class BrowseDelegation(val authUser: Int, val pageId: String?)

/** A track's rating on the account. */
enum class LikeStatus { LIKED, DISLIKED, INDIFFERENT }
