package dev.calnonex.offleash

import android.app.Application

import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

import dev.calnonex.offleash.data.CrashReporter

/**
 * Application singleton. Builds the shared [AppContainer] (search client + player) once and hands it
 * to the UI. No DI framework — this is a small, transparent graph.
 */
class OffleashApp : Application(), ImageLoaderFactory {

    /**
     * Reading this before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    /** Coil image pipeline:
     *  - a disk cache under `image_cache` in the cache dir, capped at 64 MiB;
     *  - an in-memory cache sized at 15% of the available memory;
     *  - no crossfade so thumbnails don't animate in. */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.15).build() }
        .diskCache {
            // The directory sits under cacheDir, so the system may clear it under storage
            // pressure.
            DiskCache.Builder()
                .directory(cacheDir.resolve("image_cache"))
                .maxSizeBytes(THUMBNAIL_DISK_CACHE_BYTES)
                .build()
        }
        .crossfade(false)
        .build()

    override fun onCreate() {
        super.onCreate()
        // Crash reporting is installed before the container is built.
        CrashReporter.install(this)
        // The container is built after the crash reporter, so failures while constructing it are
        // reported.
        container = AppContainer(this)
    }

    /**
     * THUMBNAIL_DISK_CACHE_BYTES is 64 × 1024 × 1024 = 67,108,864 bytes.
     */
    private companion object {
        /** Disk-cache budget for Coil. */
        const val THUMBNAIL_DISK_CACHE_BYTES: Long = 64L * 1024 * 1024
    }
}
