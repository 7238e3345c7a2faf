/*
 * Renders the download manager's records flow as a lazy list: a heading, an empty-state line when
 * there are no records, then one card per record. The cards hold no state of their own. Each
 * button calls the manager, and the cards redraw from whatever the records flow emits next.
 */
package dev.calnonex.offleash.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.data.DownloadManager
import dev.calnonex.offleash.data.DownloadRecord
import dev.calnonex.offleash.data.DownloadState
import dev.calnonex.offleash.data.downloadProgressPercent

/**
 * Downloads: one card per record of [DownloadManager.records], with its state, the progress while
 * downloading and the failure reason when failed; Cancel, Retry and Delete go to the manager.
 */
@Composable
fun DownloadsScreen(container: AppContainer) {
    val records by container.downloadManager.records.collectAsState()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { Text("Downloads", style = MaterialTheme.typography.headlineSmall) }
        // The heading stays at the top even with no records, and this message is added below it.
        if (records.isEmpty()) {
            item {
                Text(
                    "There are no downloads.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Lazy-list keys must be unique, so keying by videoId expects at most one record per
        // video. The key also keeps each card tied to its record as the list changes.
        items(records, key = { it.videoId }) { record -> DownloadCard(container.downloadManager, record) }
    }
}

/**
 * One record's title, artists, state label and failure reason, with the buttons that fit its
 * state.
 */
@Composable
private fun DownloadCard(manager: DownloadManager, record: DownloadRecord) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(record.track.title, style = MaterialTheme.typography.titleMedium)
            Text(
                record.track.artists.joinToString(", "),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(stateLabel(record), style = MaterialTheme.typography.bodyMedium)
            // A reason shows only for failed records, and only when one was stored.
            if (record.state == DownloadState.FAILED) {
                record.failureReason?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
            }
            Row {
                // Queued and downloading records can be cancelled, and failed ones retried by
                // queueing the same track again. Done records get no extra button, while Delete is
                // always shown.
                when (record.state) {
                    DownloadState.QUEUED, DownloadState.DOWNLOADING ->
                        TextButton(onClick = { manager.cancel(record.videoId) }) { Text("Cancel") }
                    // As the track menu's "Retry download".
                    DownloadState.FAILED -> TextButton(onClick = { manager.enqueue(record.track) }) { Text("Retry") }
                    DownloadState.DONE -> Unit
                }
                TextButton(onClick = { manager.delete(record.videoId) }) { Text("Delete") }
            }
        }
    }
}

/** The state in words; while downloading, with the percent once the size is known. */
private fun stateLabel(record: DownloadRecord): String =
    when (record.state) {
        DownloadState.QUEUED -> "Queued"
        // A null percent, before the size is known, gives the bare label; 42 gives "Downloading
        // 42%".
        DownloadState.DOWNLOADING -> downloadProgressPercent(record)?.let { "Downloading $it%" } ?: "Downloading"
        DownloadState.DONE -> "Downloaded"
        DownloadState.FAILED -> "Failed"
    }
