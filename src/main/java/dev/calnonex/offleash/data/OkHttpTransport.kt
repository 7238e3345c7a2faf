package dev.calnonex.offleash.data

import dev.calnonex.offleash.playback.PlaybackDiagnostics
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Every call passes through the range interceptor. Only googlevideo GET responses reach
 * diagnostics. A fresh window store is used unless one is passed.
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
    .build()
