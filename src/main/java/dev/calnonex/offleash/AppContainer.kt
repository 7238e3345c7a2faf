package dev.calnonex.offleash

import android.content.ComponentName
import android.webkit.CookieManager
import android.webkit.WebStorage

import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture

import dev.calnonex.offleash.core.api.SearchFilters
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.playback.PlaybackResolver
import dev.calnonex.offleash.core.spotify.SpotifyPlaylistReader
import dev.calnonex.offleash.data.AppPreferences
import dev.calnonex.offleash.data.DownloadManager
import dev.calnonex.offleash.data.DownloadStore
import dev.calnonex.offleash.data.LikeController
import dev.calnonex.offleash.data.LikedTrackStore
import dev.calnonex.offleash.data.LocalPlaylistStore
import dev.calnonex.offleash.data.OkHttpChunkFetcher
import dev.calnonex.offleash.data.OkHttpTransport
import dev.calnonex.offleash.data.ParityPreferences
import dev.calnonex.offleash.data.RecentsStore
import dev.calnonex.offleash.data.SpotifyImporter
import dev.calnonex.offleash.data.StreamWindowStore
import dev.calnonex.offleash.data.buildSharedClient
import dev.calnonex.offleash.data.downloadRecordsFileIn
import dev.calnonex.offleash.data.downloadsDirIn
import dev.calnonex.offleash.playback.PlaybackDiagnostics
import dev.calnonex.offleash.playback.PlaybackService
import dev.calnonex.offleash.playback.QueueController
import dev.calnonex.offleash.playback.SpeedUiState
import dev.calnonex.offleash.playback.WindowedDataSource

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn

import okhttp3.OkHttpClient

/**
 * Manual DI container owned by [OffleashApp].
 *
 * Everything that should outlive the UI and be shared is built here exactly once:
 * - [okHttpClient]/[client] (InnerTube over OkHttp),
 * - [streamWindows], [player] and [queueController].
 */
class AppContainer(app: OffleashApp) {

    /**
     * Property initializers and init blocks run in declaration order, so this cleanup finishes
     * before any store, client or player below is created.
     */
    init {
        // Wipe legacy account-credential files, WebView cookies and web storage. Best-effort:
        // failures are swallowed (nothing to wipe on a fresh install).
        for (name in LEGACY_ACCOUNT_FILES) {
            // Each file gets its own runCatching so one failure does not skip the rest. A missing
            // file makes delete() return false rather than throw.
            runCatching { File(app.noBackupFilesDir, name).delete() }
        }
        // If any step throws, the later steps in this block are skipped. Cookies and web storage
        // are therefore not wiped independently.
        runCatching {
            val cookieManager = CookieManager.getInstance()
            // With a null callback, removal runs without reporting a result. flush() then writes
            // the cookie store to disk.
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
            WebStorage.getInstance().deleteAllData()
        }
    }

    /**
     * Controller connected to the [PlaybackService] media session; null until the asynchronous
     * connection completes.
     */
    @Volatile var mediaController: MediaController? = null
        private set
    /** Internal event timeline for playback diagnostics. */
    val playbackDiagnostics: PlaybackDiagnostics = PlaybackDiagnostics()

    /**
     * SupervisorJob keeps one failing child from cancelling the scope or its siblings.
     * Dispatchers.IO keeps file and network work off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Session stream-window memory, shared by the HTTP client and the queue controller. */
    val streamWindows = StreamWindowStore()

    /**
     * This must stay below playbackDiagnostics and streamWindows. An initializer that reads a
     * property declared later sees it still null.
     */
    val okHttpClient = buildSharedClient(playbackDiagnostics, streamWindows)
    /**
     * Browse traffic shares the connection pool, interceptors and stream-window memory of
     * okHttpClient.
     */
    val client = YoutubeiClient(
        transport = OkHttpTransport(okHttpClient),
        browseAttemptLog = { playbackDiagnostics.log("browse", it) },
    )

    /** User preferences. */
    val appPreferences = AppPreferences.fromContext(app)

    // Downloaded-track records.
    val downloadStore = DownloadStore(downloadRecordsFileIn(app.filesDir))
    /** Stream resolver used by downloads. */
    val downloadStreamResolver = PlaybackResolver(client)

    /** Downloads tracks into the app's downloads directory. */
    val downloadManager = DownloadManager(
        store = downloadStore,
        downloadsDir = downloadsDirIn(app.filesDir),
        resolveStream = { track, quality -> downloadStreamResolver.resolve(track.videoId, null, quality, null).info },
        fetcher = OkHttpChunkFetcher(okHttpClient),
        qualityProvider = { appPreferences.effectiveDownloadQuality() },
    )

    /** Locally stored liked tracks. */
    val likedTrackStore = LikedTrackStore(File(app.filesDir, "liked_tracks.json"))
    /**
     * The like controller gets the container-lifetime scope, so its work is not tied to any
     * screen.
     */
    val likeController = LikeController(
        preferences = appPreferences,
        likedTrackStore = likedTrackStore,
        scope = appScope,
    )

    init {
        // The auto-download pass: while that preference is on, the liked tracks that have no
        // download are enqueued, at start and after each like.
        combine(likedTrackStore.tracks, appPreferences.autoDownloadLikedFlow) { liked, on ->
            if (on) downloadManager.enqueueMissing(liked)
        }.launchIn(appScope)
    }

    /** Requests to expand the full player. */
    private val _showPlayerRequests = kotlinx.coroutines.flow.MutableStateFlow(0)
    /** Monotonic counter; each collector handles an *increase* (StateFlow dedups equal values). */
    val showPlayerRequests: StateFlow<Int> = _showPlayerRequests

    /** Fire a "show the full player" request. */
    fun requestShowPlayer() {
        // A new collector immediately receives the current value, so it must compare against what
        // it has already seen. Example: with the value at 2, it gets 2 at once and reacts only to
        // 3.
        _showPlayerRequests.value = _showPlayerRequests.value + 1
    }

    val parityPreferences = ParityPreferences.fromContext(app)

    /** Local playlist store, also filled by the Spotify import. */
    val localPlaylistStore = LocalPlaylistStore(File(app.filesDir, "playlists.json"))

    /** Spotify-to-local playlist importer; tracks are matched with a song search. */
    val spotifyImporter = SpotifyImporter(
        reader = SpotifyPlaylistReader(OkHttpTransport(okHttpClient)),
        searchSongs = { query ->
            client.search(query, SearchFilters.SONGS).sections
                .flatMap { section -> section.items.mapNotNull { (it as? FeedItem.OfTrack)?.track } }
        },
        store = localPlaylistStore,
    )

    /** Pending shared Spotify playlist link, or null. */
    val pendingSpotifyShare = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

    /** Recently played tracks. */
    val recentsStore = RecentsStore(File(app.filesDir, "recents.json"))

    /**
     * buildPlayer reads okHttpClient, so this line must stay below that property.
     */
    val player: ExoPlayer = buildPlayer(app)
    /**
     * Quality, radio and download lambdas are evaluated on each call, so preference changes apply
     * without rebuilding the controller.
     */
    val queueController = QueueController(
        context = app,
        client = client,
        player = player,
        recentsStore = recentsStore,
        diagnostics = playbackDiagnostics,
        httpClient = okHttpClient,
        streamWindows = streamWindows,
        streamQuality = { appPreferences.streamQuality },
        downloadedPlayback = { track -> downloadManager.downloadedPlayback(track.videoId) },
        audioVersionInRadio = { appPreferences.audioVersionInRadio },
        initialSpeed = SpeedUiState(
            speed = appPreferences.playbackSpeed,
            preservePitch = appPreferences.keepPitchAtSpeed,
        ),
        persistSpeed = { state ->
            appPreferences.playbackSpeed = state.speed
            appPreferences.keepPitchAtSpeed = state.preservePitch
        },
    )

    /** Async MediaController connect (null on build failure). */
    val mediaControllerFuture: ListenableFuture<MediaController>? = buildMediaController(app)

    /** Connect a [MediaController] to [PlaybackService]; failures are logged and swallowed. */
    private fun buildMediaController(app: OffleashApp): ListenableFuture<MediaController>? = try {
        // The token points at the PlaybackService component; connecting may start that service.
        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val future = MediaController.Builder(app, token).buildAsync()
        // The listener runs only after the future completes, so get() does not block the main
        // thread. A failed connect throws from get() and is handled below.
        future.addListener({
            try {
                mediaController = future.get()
                playbackDiagnostics.log("controller", "MediaController connected")
            } catch (e: Exception) {
                // Log the class only.
                playbackDiagnostics.log("controller", "MediaController connection failed (${e.javaClass.simpleName})")
            }
        }, ContextCompat.getMainExecutor(app))
        future
    } catch (e: Exception) {
        // Only the class, never the cause message.
        playbackDiagnostics.log("controller", "MediaController build failed (${e.javaClass.simpleName})")
        // Null means no connect attempt is pending, and mediaController stays null.
        null
    }

    /** Player with a disk "replay cache" in front of the shared [okHttpClient]. */
    private fun buildPlayer(app: OffleashApp): ExoPlayer {
        // SimpleCache locks its directory, and a second instance on the same folder in one process
        // throws. The container must therefore be built only once.
        val cache = SimpleCache(
            File(app.cacheDir, "replay-cache"),
            LeastRecentlyUsedCacheEvictor(REPLAY_CACHE_BYTES),
            StandaloneDatabaseProvider(app),
        )
        // DefaultDataSource serves file, content and asset URIs itself and sends http(s) through
        // the shared OkHttp client, one byte window after another.
        val upstream = DefaultDataSource.Factory(app, WindowedDataSource.Factory(OkHttpDataSource.Factory(okHttpClient)))
        // If reading the cache fails, the request falls through to upstream rather than failing
        // playback.
        val cacheFactory = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        return ExoPlayer.Builder(app)
            .setMediaSourceFactory(DefaultMediaSourceFactory(cacheFactory))
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true, // handle audio focus; pauses on peers (e.g. phone rings)
            )
            .setHandleAudioBecomingNoisy(true) // pause on headphone unplug / BT disconnect
            .setWakeMode(C.WAKE_MODE_NETWORK) // keep the CPU up to stream while the screen is off
            .build()
    }

    /**
     * REPLAY_CACHE_BYTES is 512 × 1024 × 1024 = 536,870,912 bytes. Least-recently-used entries are
     * evicted past that.
     */
    private companion object {
        /** Size budget of the on-disk replay cache. */
        const val REPLAY_CACHE_BYTES = 512L * 1024 * 1024

        /** Legacy account files, deleted on existing installs. */
        val LEGACY_ACCOUNT_FILES: List<String> = listOf(
            "session.bin", "google_session.bin", "google_pending_grant.bin",
            "google_pending_native_auth.bin", "google_signin_seen.txt",
            "own_key.bin", "own_key_wizard.bin",
        )
    }
}
