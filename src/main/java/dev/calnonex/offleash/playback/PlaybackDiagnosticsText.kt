package dev.calnonex.offleash.playback

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager
import dev.calnonex.offleash.data.StreamFetchShape
import java.net.URI
import java.net.URLDecoder

/**
 * Matches only a single fully bounded range such as "bytes=0-1023". Open-ended "bytes=0-" and
 * multi-range values do not match.
 */
private val BOUNDED_RANGE_PATTERN = Regex("^bytes=(\\d+)-(\\d+)$")

/**
 * The family implied by a stream URL's embedded `ip` query parameter:
 * "none" (absent), "IPv6" (a colon in the literal), or "IPv4".
 */
fun embeddedIpFamily(url: String): String {
  val ip = queryParam(url, "ip") ?: return "none"
  return when {
    ip.isBlank() -> "none"
    // Only an IPv6 literal contains a colon. Any other non-blank value is reported as IPv4 without
    // being validated.
    ip.contains(':') -> "IPv6"
    else -> "IPv4"
  }
}

/** The URL's host, or "unknown" when it can't be parsed. */
fun streamHost(url: String): String =
  try {
    // URI.host is null for relative or authority-less strings. URISyntaxException on illegal
    // characters also yields "unknown".
    URI(url).host ?: "unknown"
  } catch (error: Exception) {
    "unknown"
  }

/** The offset and byte window named by an HTTP `Range` value, when it is bounded and forward. */
fun rangeOffsetAndWindow(range: String): Pair<Long, Long>? {
  val match = BOUNDED_RANGE_PATTERN.matchEntire(range.trim()) ?: return null
  // toLongOrNull rejects digit runs too long for a Long instead of throwing.
  val start = match.groupValues[1].toLongOrNull() ?: return null
  val end = match.groupValues[2].toLongOrNull() ?: return null
  if (end < start) return null
  // The end is inclusive: "bytes=100-199" gives offset 100 and window 100.
  return start to end - start + 1
}

/**
 * One rolling stream-load log entry: index, status, host, the offset and window decoded
 * from the range, then the raw range plus UA/AE shape — never a URL.
 */
fun streamLoadLine(index: Int, status: Int, host: String, shape: StreamFetchShape): String {
  val offsetWindow = rangeOffsetAndWindow(shape.range)
  val offset = offsetWindow?.first?.toString() ?: "none"
  val window = offsetWindow?.second?.toString() ?: "none"
  return "#$index HTTP $status host=$host offset=$offset window=$window " +
    "range=${shape.range} ua=${shape.userAgent} ae=${shape.acceptEncoding}"
}

/**
 * One bounded-window probe verdict line: the pair's progress, the context, the window,
 * the exact claimed range, and the answer. No URL, no headers.
 */
fun probeWindowLine(
  pair: Int,
  pairs: Int,
  contextName: String,
  windowBytes: Long,
  status: Int?,
  exceptionClass: String?,
): String {
  val answer =
    when {
      // When both are given, status wins over exceptionClass.
      status != null -> "HTTP $status"
      exceptionClass != null -> "probe failed ($exceptionClass)"
      else -> "probe failed"
    }
  // The range shown is derived from windowBytes. For example, window 65536 shows bytes=0-65535.
  return "pair $pair/$pairs context $contextName window=$windowBytes " +
    "range=bytes=0-${windowBytes - 1} $answer"
}

/** The one line naming the winning window the probe verifies. */
fun winningWindowLine(windowBytes: Long): String =
  "winner window=$windowBytes range=bytes=0-${windowBytes - 1} " +
    "— player loads of this stream use this window"

fun serviceRunningLabel(running: Boolean?): String =
  when (running) {
    true -> "running"
    false -> "not running"
    null -> "unknown"
  }

fun batteryStatusLabel(isIgnoringBatteryOptimizations: Boolean): String =
  if (isIgnoringBatteryOptimizations) "unrestricted" else "restricted (battery optimization on)"

fun isIgnoringBatteryOptimizations(context: Context): Boolean =
  try {
    // A missing PowerManager gives false, the same as an exception, so an unknown status reads as
    // "restricted".
    context.getSystemService(PowerManager::class.java)
      ?.isIgnoringBatteryOptimizations(context.packageName) ?: false
  } catch (error: Exception) {
    false
  }

/** Battery-optimization status label for this app. */
fun batteryStatusText(context: Context): String =
  batteryStatusLabel(isIgnoringBatteryOptimizations(context))

/** Service liveness label, from [PlaybackDiagnostics.serviceRunning]. */
fun serviceRunningText(diagnostics: PlaybackDiagnostics): String =
  serviceRunningLabel(diagnostics.serviceRunning)

/**
 * Whether [PlaybackService] currently holds foreground status (a `foreground` entry in
 * [ActivityManager.getRunningServices]), distinct from [PlaybackDiagnostics.serviceRunning].
 */
fun foregroundStatusText(context: Context): String =
  try {
    val am = context.getSystemService(ActivityManager::class.java)
    // getRunningServices is deprecated and, for ordinary apps, lists only the caller's own
    // services. That is enough to find PlaybackService.
    val services = am?.getRunningServices(Int.MAX_VALUE)
    val ours = services?.firstOrNull { it.service.className == PlaybackService::class.java.name }
    when {
      services == null -> "unknown"
      ours == null -> "no"
      ours.foreground -> "yes"
      else -> "no"
    }
  } catch (error: Exception) {
    "unknown"
  }

/** One query parameter's decoded value, or null when absent. No logging of the value. */
private fun queryParam(url: String, name: String): String? {
  val query = url.substringAfter('?', "")
  if (query.isEmpty()) return null
  for (pair in query.split('&')) {
    val separator = pair.indexOf('=')
    // `separator > 0` skips pairs with an empty name. The first matching pair wins.
    if (separator > 0 && pair.substring(0, separator) == name) {
      return try {
        URLDecoder.decode(pair.substring(separator + 1), "UTF-8")
      } catch (error: Exception) {
        // A malformed escape yields null, which embeddedIpFamily reports as "none".
        null
      }
    }
  }
  return null
}
