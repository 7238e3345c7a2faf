package dev.calnonex.offleash.playback

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import dev.calnonex.offleash.data.StreamFetchShape
import java.net.Inet6Address
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory, session-only playback diagnostics. Records one tap's playback attempt
 * (resolver outcome → chosen format + host + embedded-IP family → player errors)
 * and the rolling stream-load log, so an on-device failure can be read straight off
 * the in-app Diagnostics screen — no logcat.
 *
 * Thread-safe: entries may arrive from any thread; reads are serialized and exposed
 * as an immutable snapshot.
 */
class PlaybackDiagnostics {
  /**
   * Guards `lines`, each snapshot publish and the streamLoadCount increment.
   */
  private val lock = Any()
  private val lines = mutableListOf<String>()
  private val _snapshot = MutableStateFlow<List<String>>(emptyList())

  /** Immutable rolling log of human-readable diagnostic lines, oldest first. */
  val snapshot: StateFlow<List<String>> = _snapshot.asStateFlow()

  /**
   * Each field is volatile so readers on any thread see its latest write without taking the lock.
   */
  @Volatile var resolverOutcome: String? = null
    private set

  @Volatile var chosenFormat: String? = null
    private set

  @Volatile var streamHost: String? = null
    private set

  @Volatile var embeddedIpFamily: String? = null
    private set

  @Volatile var firstFetchStatus: Int? = null
    private set

  @Volatile var streamLoadCount: Int = 0
    private set

  @Volatile var playerError: String? = null
    private set

  @Volatile var networkSummary: String? = null
    private set

  /** Liveness of the PlaybackService, as last recorded. */
  @Volatile var serviceRunning: Boolean? = null
    private set

  /** Records whether the PlaybackService is running. */
  fun recordServiceRunning(running: Boolean) {
    serviceRunning = running
    // serviceRunning is not reset by startAttempt, so it carries across attempts even though this
    // log line is cleared.
    log("service", if (running) "PlaybackService running" else "PlaybackService stopped")
  }

  /** Clears prior state and begins a new attempt for [label] (a track title or test). */
  fun startAttempt(label: String) {
    // Clearing and the "attempt" line happen under one lock, so no concurrent log() line can land
    // between them.
    synchronized(lock) {
      lines.clear()
      resolverOutcome = null
      chosenFormat = null
      streamHost = null
      embeddedIpFamily = null
      firstFetchStatus = null
      streamLoadCount = 0
      playerError = null
      addLocked("attempt", label)
    }
  }

  /** Appends one timestamped milestone line. */
  fun log(stage: String, detail: String) = synchronized(lock) { addLocked(stage, detail) }

  /** Context outcome: null = success; otherwise the failure's exception class name. */
  fun recordResolverOutcome(contextClientName: String, contextClientVersion: String, exceptionClass: String?) {
    val outcome = if (exceptionClass == null) {
      "OK (context $contextClientName $contextClientVersion)"
    } else {
      "$exceptionClass (context $contextClientName $contextClientVersion)"
    }
    resolverOutcome = outcome
    log("resolver", outcome)
  }

  /** One road attempt and its outcome. */
  fun recordRoadAttempt(road: String, outcome: String) = log("road", "$road $outcome")

  /** The format actually played: `(mimeType, bitrate, host, embedded-ip=<family>)`. */
  fun recordChosenFormat(mimeType: String, bitrate: Int, url: String) {
    val host = streamHost(url)
    val family = embeddedIpFamily(url)
    chosenFormat = "$mimeType, $bitrate bps"
    streamHost = host
    embeddedIpFamily = family
    log("format", "$mimeType bitrate=$bitrate host=$host embedded-ip=$family")
  }

  /** The first stream fetch's status, host, and request shape (range/UA/AE only). */
  fun recordFirstFetch(status: Int, host: String, shape: StreamFetchShape) {
    firstFetchStatus = status
    log("first-fetch", "HTTP $status host=$host range=${shape.range} ua=${shape.userAgent} ae=${shape.acceptEncoding}")
  }

  /** One entry of the rolling stream-load log (timestamps come from [log]). */
  fun recordStreamLoad(status: Int, host: String, shape: StreamFetchShape) {
    // `+=` on a volatile is not atomic. Incrementing and reading under the lock gives concurrent
    // loads distinct indices.
    val index = synchronized(lock) {
      streamLoadCount += 1
      streamLoadCount
    }
    // Index 1 writes two lines: first-fetch, then the load entry.
    if (index == 1) recordFirstFetch(status, host, shape)
    log("load", streamLoadLine(index, status, host, shape))
  }

  /** One pair's verdict in the bounded embedded-IP probe window. */
  fun recordProbeWindow(
    pair: Int,
    pairs: Int,
    contextName: String,
    windowBytes: Long,
    status: Int?,
    exceptionClass: String?,
  ) = log("probe-window", probeWindowLine(pair, pairs, contextName, windowBytes, status, exceptionClass))

  /** The winning probe window size. */
  fun recordWinningWindow(windowBytes: Long) = log("window", winningWindowLine(windowBytes))

  /** Player error; [rootCauseClasses] is the exception's cause chain, outermost first. */
  fun recordPlayerError(errorCode: Int, exceptionClass: String, rootCauseClasses: List<String>) {
    val detail = "errorCode=$errorCode exception=$exceptionClass causes=${rootCauseClasses.joinToString(" -> ")}"
    playerError = detail
    log("player-error", detail)
  }

  /** Pre-collected network summary (e.g. "transport=WIFI globalIPv6=true"). */
  fun recordNetworkSummary(summary: String) {
    networkSummary = summary
    log("network", summary)
  }

  /** Playback reached the playable state. */
  fun recordReady() = log("player", "STATE_READY")

  /** Captures the network summary from the device's active-network capabilities/link. */
  fun recordNetworkFrom(context: Context) {
    // Any exception from the system services becomes "unavailable (ClassName)" instead of
    // propagating to the caller.
    val summary =
      try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = cm?.activeNetwork
        // A null manager, no active network or no capabilities all end in transport "unknown".
        val caps = network?.let { cm?.getNetworkCapabilities(it) }
        val transport =
          when {
            caps == null -> "unknown"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            // Checked in this order, so a network reporting several transports is labelled by the
            // first match.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "other"
          }
        val link = network?.let { cm?.getLinkProperties(it) }
        val hasGlobalIpv6 =
          link?.linkAddresses?.any {
            val address = it.address
            // Link-local (fe80::) and loopback IPv6 addresses are excluded. Any other IPv6 address
            // counts as global.
            address is Inet6Address && !address.isLinkLocalAddress && !address.isLoopbackAddress
          } ?: false
        "transport=$transport globalIPv6=$hasGlobalIpv6"
      } catch (error: Exception) {
        "unavailable (${error.javaClass.simpleName})"
      }
    recordNetworkSummary(summary)
  }

  /** The rolling log, oldest first. */
  fun lines(): List<String> = synchronized(lock) { lines.toList() }

  /** Plain-text rendering for clipboard sharing. */
  fun renderText(): String =
    lines().ifEmpty { listOf("No playback attempt recorded yet. Play a track, or tap Test playback.") }
      .joinToString("\n")

  private fun addLocked(stage: String, detail: String) {
    // A new formatter per call, in the default time zone. Locale.US keeps the digits ASCII.
    val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
    lines.add("$stamp  $stage: $detail")
    // Keeps at most MAX_LOG_LINES (200). The 201st line removes the oldest.
    while (lines.size > MAX_LOG_LINES) lines.removeAt(0)
    // Publishes a copy, so snapshot collectors never see later changes to `lines`.
    _snapshot.value = lines.toList()
  }

  companion object {
    const val MAX_LOG_LINES = 200
  }
}
