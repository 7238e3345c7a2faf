package dev.calnonex.offleash.playback

import java.util.concurrent.CancellationException

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reports the HTTP status of a GET to url, or the exception type when no response arrives.
 */
internal suspend fun probeUrl(url: String, client: OkHttpClient): QueueController.ProbeResult = try {
    val request = Request.Builder().url(url).get().build()
    client.newCall(request).execute().use { response ->
        val status = response.code
        // On a success, try to buffer the leading bytes of the body; a failure there is ignored.
        if (status in 200..299) {
            try { response.body?.source()?.request(PROBE_READ_BYTES) } catch (_: Exception) {}
        }
        QueueController.ProbeResult(httpStatus = status, failure = null)
    }
} catch (c: CancellationException) {
    // Rethrown so the generic Exception handler below never turns a cancellation into a probe
    // result.
    throw c
} catch (e: Exception) {
    // No response at all: report the exception type instead of a status.
    QueueController.ProbeResult(httpStatus = null, failure = e.javaClass.simpleName)
}
