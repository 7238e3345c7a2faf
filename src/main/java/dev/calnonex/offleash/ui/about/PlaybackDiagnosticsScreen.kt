/*
 * A Compose screen that reads the playback diagnostics log from the app container and shows it
 * next to three session facts: service, foreground and battery status. The log arrives as a state
 * flow of lines, and the session facts are recomputed when the screen resumes or the log changes.
 * A "Test playback" button runs a fixed probe track through a suspend routine that resolves the
 * stream, reads its first bytes and queues it, logging each stage into the same diagnostics
 * object. The text shown on screen and the shared text are built the same way, so a shared report
 * matches what is displayed.
 */
package dev.calnonex.offleash.ui.about

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.BuildConfig
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.playback.batteryStatusText
import dev.calnonex.offleash.playback.foregroundStatusText
import dev.calnonex.offleash.playback.serviceRunningText

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

/** The fixed probe track for "Test playback". */
private val PROBE_TRACK = Track(
    videoId = "lY5V4hSLWY8",
    title = "Risk It All",
    artists = listOf("Bruno Mars"),
    null,
    null,
    null,
    null,
    null,
)

/**
 * Shows [dev.calnonex.offleash.playback.PlaybackDiagnostics]: the most recent play attempt, with every
 * stage's outcome, plus the current session and battery state.
 *
 * "Test playback" plays a fixed probe track rather than whatever is selected, and checks the first bytes
 * of the stream before handing it to the player.
 */
@Composable
fun PlaybackDiagnosticsScreen(container: AppContainer) {
    val diagnostics = container.playbackDiagnostics
    val lines by diagnostics.snapshot.collectAsState()
    val scope = rememberCoroutineScope()
    // The application context goes to the network recorder in the test run, while the
    // composition's context is used for the status texts and for starting the share chooser.
    val appContext = LocalContext.current.applicationContext
    val context = LocalContext.current

    // Session facts, re-read whenever this screen resumes or the log changes.
    var refreshTick by remember { mutableStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner re-registers the observer, and onDispose
    // removes it so a finished screen no longer bumps the counter.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshTick++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Keyed on both the tick and the log lines: a resume taking refreshTick from 0 to 1, or a new
    // log line arriving, re-reads all three facts on the next composition.
    val sessionServiceLine = remember(refreshTick, lines) { serviceRunningText(diagnostics) }
    val sessionForegroundLine = remember(refreshTick, lines) { foregroundStatusText(context) }
    val sessionBatteryLine = remember(refreshTick, lines) { batteryStatusText(context) }
    // Disables the test button while a run is in flight, so at most one test runs per press cycle.
    var testRunning by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text(
            text = "Playback diagnostics",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        if (BuildConfig.EDITION_LABEL.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = BuildConfig.EDITION_LABEL,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = "This screen shows what happened on the last playback attempt, stage by stage. " +
                "If a track fails, open this screen and send a screenshot of it — that is what " +
                "turns a failure into a fixable bug. Nothing here is personal: the log names the " +
                "stream server's host, never an address of yours.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(20.dp))
        Text(
            text = "Session & battery",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = buildString {
                appendLine("PlaybackService: $sessionServiceLine")
                appendLine("Foreground: $sessionForegroundLine")
                append("Battery: $sessionBatteryLine")
            },
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodyMedium,
        )

        Spacer(Modifier.height(16.dp))
        Button(
            enabled = !testRunning,
            onClick = {
                testRunning = true
                scope.launch {
                    // The finally block clears the flag whether the run completes, throws, or is
                    // cancelled because the screen left composition and its remembered scope was
                    // cancelled.
                    try {
                        runTestPlayback(container, appContext)
                    } finally {
                        testRunning = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (testRunning) "Testing…" else "Test playback")
        }
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                val shareText = buildString {
                    appendLine("PlaybackService: $sessionServiceLine")
                    appendLine("Foreground: $sessionForegroundLine")
                    appendLine("Battery: $sessionBatteryLine")
                    appendLine()
                    // An empty snapshot falls back to the diagnostics object's own rendered text,
                    // the same choice the log view at the bottom makes.
                    append(if (lines.isEmpty()) diagnostics.renderText() else lines.joinToString("\n"))
                }
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, shareText)
                    putExtra(Intent.EXTRA_SUBJECT, "OffLeash playback diagnostics")
                }
                context.startActivity(Intent.createChooser(send, "Share diagnostics").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Share diagnostics")
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Test playback resolves the probe track “Risk It All” through the real client, " +
                "fetches its first bytes, and then hands it to the player — each stage is logged below.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = if (lines.isEmpty()) diagnostics.renderText() else lines.joinToString("\n"),
            modifier = Modifier.fillMaxWidth(),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Runs the probe track through the real pipeline: resolve → fetch the first bytes → hand it to the
 * player, each stage logged.
 */
private suspend fun runTestPlayback(container: AppContainer, appContext: Context) {
    // The stages run in order and log into one attempt, so the on-screen log reads as a single
    // test from top to bottom.
    val diagnostics = container.playbackDiagnostics
    diagnostics.startAttempt("test playback — ${PROBE_TRACK.videoId} — ${PROBE_TRACK.title}")
    // The network state is captured before resolving, so it describes conditions at the start of
    // the attempt.
    diagnostics.recordNetworkFrom(appContext)

    // The try is an expression: success yields the resolved stream info, and a resolve failure
    // returns before any fetch or playback.
    val info = try {
        // The resolve runs on the IO dispatcher, so the main thread is free while the client
        // works.
        val resolved = withContext(Dispatchers.IO) { container.client.streamInfo(PROBE_TRACK.videoId) }
        // A null third argument records the resolve as having no failure.
        diagnostics.recordResolverOutcome("IOS", "20.10.4", null)
        diagnostics.recordChosenFormat(resolved.mimeType, resolved.bitrate, resolved.url)
        resolved
    } catch (e: CancellationException) {
        // Leaving the screen cancels the test; that is no resolve failure.
        throw e
    } catch (t: Exception) {
        // Only the exception's simple class name is logged, not its message.
        diagnostics.recordResolverOutcome("IOS", "20.10.4", t.javaClass.simpleName)
        diagnostics.log("test", "resolve failed — test stops here")
        return
    }

    // A failure in this fetch is logged but does not stop the test, so the track still reaches the
    // player afterwards.
    try {
        withContext(Dispatchers.IO) {
            // execute() does not throw on non-2xx responses, so an HTTP error surfaces here only
            // as the logged code, and use closes the response either way.
            container.okHttpClient.newCall(
                Request.Builder().url(info.url).get().build(),
            ).execute().use { response ->
                val first = response.body?.source()
                // request asks the body to buffer 2,048 bytes. It returns early if the stream ends
                // first. A null body skips both steps.
                first?.request(2_048)
                // The reported count is whatever the buffer holds after the request, and it is 0
                // when there is no body.
                val bytesRead = first?.buffer?.size ?: 0L
                diagnostics.log("test-fetch", "HTTP ${response.code} bytes=$bytesRead")
            }
        }
    } catch (e: CancellationException) {
        // A cancelled test stops here and hands nothing to the player.
        throw e
    } catch (t: Exception) {
        diagnostics.log("test-fetch", "failed (${t.javaClass.simpleName})")
    }

    diagnostics.log("test", "handing the probe track to the player")
    // The probe track is queued even if the fetch stage logged a failure; only a resolve failure
    // or cancellation prevents this step.
    container.queueController.playTestTrack(PROBE_TRACK)
}
