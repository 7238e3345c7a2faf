package dev.calnonex.offleash.core.api

import java.io.IOException

/**
 * The blocking HTTP seam every network class talks through. A transport failure throws (an
 * [IOException]); any HTTP status, error statuses included, comes back as an [HttpResponse].
 */
interface HttpTransport {
    @Throws(IOException::class)
    fun get(url: String, headers: Map<String, String> = emptyMap()): HttpResponse

    /** POSTs [body] as sent, JSON for the InnerTube calls. */
    @Throws(IOException::class)
    fun post(url: String, headers: Map<String, String>, body: String): HttpResponse

    /** POSTs [body], an `application/x-www-form-urlencoded` form. */
    @Throws(IOException::class)
    fun postForm(url: String, headers: Map<String, String>, body: String): HttpResponse
}

/** One HTTP answer: its status code and its body as text. */
data class HttpResponse(val status: Int, val body: String)
