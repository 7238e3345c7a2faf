package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.api.HttpResponse
import dev.calnonex.offleash.core.api.HttpTransport
import dev.calnonex.offleash.playback.PlaybackDiagnostics
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every call passes through the range interceptor. Only googlevideo GET responses reach
 * diagnostics. A fresh window store is used unless one is passed.
 *
 * When the system property `offleash.origin` is set (e.g. `http://127.0.0.1:8099`), every
 * request is then sent to that origin with its path and query kept; the range interceptor
 * still sees the real host.
 */
fun buildSharedClient(
    diagnostics: PlaybackDiagnostics,
    streamWindows: StreamWindowStore = StreamWindowStore(),
): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(20L, TimeUnit.SECONDS)
    .readTimeout(30L, TimeUnit.SECONDS)
    .writeTimeout(20L, TimeUnit.SECONDS)
    .callTimeout(60L, TimeUnit.SECONDS)
    .addInterceptor(
        RangeInterceptor(
            windowStore = streamWindows,
            onGoogleVideoResponse = { code, host, shape ->
                diagnostics.recordStreamLoad(code, host, shape)
            },
        ),
    )
    .apply {
        System.getProperty("offleash.origin")?.toHttpUrlOrNull()?.let { origin ->
            addInterceptor { chain ->
                val url = chain.request().url.newBuilder().scheme(origin.scheme).host(origin.host).port(origin.port).build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }
        }
    }
    .build()

/** [HttpTransport] over [client]: any HTTP status is returned, a transport failure throws. */
class OkHttpTransport(private val client: OkHttpClient) : HttpTransport {
    override fun get(url: String, headers: Map<String, String>): HttpResponse =
        execute(url, headers, null)

    override fun post(url: String, headers: Map<String, String>, body: String): HttpResponse =
        execute(url, headers, body.toRequestBody("application/json".toMediaType()))

    override fun postForm(url: String, headers: Map<String, String>, body: String): HttpResponse =
        execute(url, headers, body.toRequestBody("application/x-www-form-urlencoded".toMediaType()))

    private fun execute(url: String, headers: Map<String, String>, body: RequestBody?): HttpResponse {
        val request = Request.Builder().url(url).apply {
            headers.forEach { (name, value) -> header(name, value) }
            if (body != null) post(body)
        }.build()
        return client.newCall(request).execute().use { HttpResponse(it.code, it.body?.string().orEmpty()) }
    }
}
