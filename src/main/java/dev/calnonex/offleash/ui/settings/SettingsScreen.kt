/*
 * Shows the settings as one scrolling column. Each row reads a collected flow and writes through a
 * setter, so the highlighted chip or switch follows the flow's value rather than the tap. Two
 * small helpers draw every row: a titled chip group over value-label pairs, and a full-width
 * switch row.
 */
package dev.calnonex.offleash.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.playback.QualityPreference
import dev.calnonex.offleash.data.DownloadQuality
import dev.calnonex.offleash.data.DownloadStorageSummary
import dev.calnonex.offleash.data.formatDownloadBytes
import dev.calnonex.offleash.playback.PLAYBACK_SPEED_STEPS
import dev.calnonex.offleash.playback.formatPlaybackSpeed

/**
 * List order is the order the chips appear in.
 */
private val QUALITY_LABELS = listOf(
    QualityPreference.LOW to "Low",
    QualityPreference.BALANCED to "Balanced",
    QualityPreference.HIGH to "High",
)

/**
 * Same shape as the streaming labels, with an extra first option labelled as matching streaming.
 */
private val DOWNLOAD_QUALITY_LABELS = listOf(
    DownloadQuality.FOLLOW_STREAM to "Same as streaming",
    DownloadQuality.LOW to "Low",
    DownloadQuality.BALANCED to "Balanced",
    DownloadQuality.HIGH to "High",
)

/**
 * Settings: what [dev.calnonex.offleash.data.AppPreferences] holds. Qualities and toggles are
 * written to the preferences, which the resolver and the downloads read on each use; speed and
 * pitch go through the queue controller, which applies them to the player and saves them there.
 * Last, the downloads' storage readout, "delete all", and [onOpenDownloads] for the downloads screen.
 */
@Composable
fun SettingsScreen(container: AppContainer, onOpenDownloads: () -> Unit = {}) {
    val prefs = container.appPreferences
    val streamQuality by prefs.streamQualityFlow.collectAsState()
    val downloadQuality by prefs.downloadQualityFlow.collectAsState()
    val audioVersionInRadio by prefs.audioVersionInRadioFlow.collectAsState()
    val autoDownloadLiked by prefs.autoDownloadLikedFlow.collectAsState()
    val speed by container.queueController.speedState.collectAsState()
    val downloads by container.downloadManager.records.collectAsState()
    // Read again whenever the records change.
    val storage = remember(downloads) { container.downloadManager.storageSummary() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text("Settings", style = MaterialTheme.typography.headlineSmall)
        // The chip marked selected is the one equal to the collected value, not the last one
        // tapped.
        Choices("Streaming quality", QUALITY_LABELS, streamQuality) { prefs.streamQuality = it }
        Choices("Download quality", DOWNLOAD_QUALITY_LABELS, downloadQuality) { prefs.downloadQuality = it }
        // Each switch shows the collected flag and writes the flipped value to the matching
        // preference.
        SwitchRow("Audio version in radio", audioVersionInRadio) { prefs.audioVersionInRadio = it }
        SwitchRow("Download liked songs automatically", autoDownloadLiked) { prefs.autoDownloadLiked = it }
        // Steps are Floats matched by ==, so only a speed exactly on a step has its chip selected.
        // The player's speed menu instead labels the nearest step.
        Choices(
            "Playback speed",
            PLAYBACK_SPEED_STEPS.map { it to formatPlaybackSpeed(it) },
            speed.speed,
        ) { container.queueController.setSpeed(it) }
        SwitchRow("Keep pitch at other speeds", speed.preservePitch) { container.queueController.setPreservePitch(it) }
        Spacer(Modifier.height(16.dp))
        Text("Downloads", style = MaterialTheme.typography.titleMedium)
        // Zero counts other than downloaded are dropped. With one failed record and nothing
        // queued, the readout is the downloaded part followed by "1 failed".
        Text(storageReadout(storage), style = MaterialTheme.typography.bodyLarge)
        TextButton(onClick = onOpenDownloads) { Text("Show downloads") }
        // Calls the manager directly; the readout above changes once the records flow emits new
        // records.
        TextButton(onClick = { container.downloadManager.deleteAll() }) { Text("Delete all downloads") }
    }
}

/** "2 downloaded (5.1 MB)", then the queued, downloading and failed counts that are not zero. */
private fun storageReadout(summary: DownloadStorageSummary): String =
    listOfNotNull(
        "${summary.done} downloaded (${formatDownloadBytes(summary.sizeBytes)})",
        "${summary.queued} queued".takeIf { summary.queued > 0 },
        "${summary.downloading} downloading".takeIf { summary.downloading > 0 },
        "${summary.failed} failed".takeIf { summary.failed > 0 },
    ).joinToString(", ")

/**
 * FlowRow wraps the chips onto more rows when they do not fit the width, and each chip is selected
 * when its value equals selected by ==.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choices(title: String, options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    Spacer(Modifier.height(16.dp))
    Text(title, style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

/**
 * The whole row is toggleable with the Switch role, and the Switch itself has no handler. One tap
 * anywhere flips the value once, and accessibility services read the row as a single switch.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = null)
    }
}
