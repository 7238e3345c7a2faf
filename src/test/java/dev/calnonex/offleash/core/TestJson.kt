/*
 * Builds compact JSON fixtures for the parser and client tests. The helpers write single-quoted
 * fragments shaped like InnerTube renderers, q swaps the quotes, and j or ok turn them into a
 * JsonElement or a 200 HttpResponse. FakeTransport records each request and answers it from a
 * lambda, so tests can check the order and content of calls.
 */
package dev.calnonex.offleash.core

import dev.calnonex.offleash.core.api.HttpResponse
import dev.calnonex.offleash.core.api.HttpTransport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/** Parses JSON written with single quotes, to keep the test documents short. */
fun j(text: String): JsonElement = Json.parseToJsonElement(q(text))
/**
 * Every single quote becomes a double quote, so fixture text cannot contain an apostrophe: a title
 * like Robin's would break the JSON.
 */
fun q(text: String): String = text.replace('\'', '"')

/**
 * runs("A", " • ", "B") gives {'runs':[{'text':'A'},{'text':' • '},{'text':'B'}]}. With no
 * arguments the runs array is empty.
 */
fun runs(vararg texts: String): String = texts.joinToString(",", "{'runs':[", "]}") { "{'text':'$it'}" }

/**
 * The pageType config block is added only when pageType is given, as in browse("MPREb_1",
 * "MUSIC_PAGE_TYPE_ALBUM"). Otherwise only the browseId is written.
 */
fun browse(id: String, pageType: String? = null): String =
    "{'browseEndpoint':{'browseId':'$id'" + (pageType?.let {
        ",'browseEndpointContextSupportedConfigs':{'browseEndpointContextMusicConfig':{'pageType':'$it'}}"
    } ?: "") + "}}"

/** A responsive list row for a track: title with its watch endpoint, artist • duration, album. */
fun trackRow(id: String, title: String, artist: String, duration: String, album: String? = null): String {
    // listOfNotNull drops the album column when album is null, leaving two flex columns instead of
    // three. The artist links to browse id UC plus the artist name, and the album to MPREb plus
    // the album name.
    val flex = listOfNotNull(
        "{'text':'$title','navigationEndpoint':{'watchEndpoint':{'videoId':'$id'}}}",
        "{'text':'$artist','navigationEndpoint':${browse("UC$artist")}},{'text':' • '},{'text':'$duration'}",
        album?.let { "{'text':'$it','navigationEndpoint':${browse("MPREb$it", "MUSIC_PAGE_TYPE_ALBUM")}}" },
    ).joinToString(",") { "{'musicResponsiveListItemFlexColumnRenderer':{'text':{'runs':[$it]}}}" }
    return "{'musicResponsiveListItemRenderer':{'flexColumns':[$flex]}}"
}

/**
 * Each width w yields a thumbnail whose url is "w" plus the width, so a test can see from the url
 * which size a parser chose. For example, thumbs(100, 900) gives w100 and w900.
 */
fun thumbs(vararg widths: Int): String =
    widths.joinToString(",", "{'musicThumbnailRenderer':{'thumbnail':{'thumbnails':[", "]}}}") {
        "{'url':'w$it','width':$it}"
    }

/** A transport that answers each request from [answer] and records what was sent. */
class FakeTransport(
    private val answer: (url: String, headers: Map<String, String>, body: String) -> HttpResponse,
) : HttpTransport {
    /**
     * One Triple of url, headers and body per request, in call order. Requests made through get
     * are recorded with an empty body.
     */
    val sent = mutableListOf<Triple<String, Map<String, String>, String>>()

    override fun get(url: String, headers: Map<String, String>) = call(url, headers, "")
    override fun post(url: String, headers: Map<String, String>, body: String) = call(url, headers, body)
    override fun postForm(url: String, headers: Map<String, String>, body: String) = call(url, headers, body)

    private fun call(url: String, headers: Map<String, String>, body: String): HttpResponse {
        sent += Triple(url, headers, body)
        return answer(url, headers, body)
    }

    /** The InnerTube paths posted, in order. */
    fun paths(): List<String> = sent.map { it.first.substringAfter("/youtubei/v1/").substringBefore('?') }
}

/**
 * Passes the body through q, so callers may write single-quoted JSON.
 */
fun ok(body: String) = HttpResponse(200, q(body))
