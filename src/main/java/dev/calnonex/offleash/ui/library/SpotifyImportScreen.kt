/*
 * Turns a pasted Spotify playlist link into a local playlist by running container.spotifyImporter,
 * and shows the user each stage of that work. Four remembered values hold the link text, a
 * validation message, the current ImportUiState and the running import Job. start() checks the
 * link, switches to Working and launches the import; the progress callback, the final Outcome and
 * any caught exception each overwrite ui. The when over ui then picks one of four layouts: the
 * entry form, progress with Cancel, results with unmatched tracks, or a failure message with Try
 * again. Since all of this state is held with remember, it lasts across recompositions but is
 * dropped when the composable leaves the composition.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.error.NetworkFailure
import dev.calnonex.offleash.core.spotify.SpotifyLink
import dev.calnonex.offleash.core.spotify.SpotifyTrackEntry
import dev.calnonex.offleash.data.SpotifyImporter
import dev.calnonex.offleash.data.SpotifyImporter.Outcome

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Import from Spotify. Paste a public Spotify playlist link → [SpotifyImporter] finds every
 * track on YouTube Music → a new local playlist holds the full songs.
 *
 * @param container AppContainer holding [SpotifyImporter].
 * @param initialLink Link to prefill the field with, or blank.
 * @param onOpenPlaylist Called to open the imported playlist.
 * @param onDone Called when the user finishes with the import screen.
 */
@Composable
fun SpotifyImportScreen(
    container: AppContainer,
    initialLink: String = "",
    onOpenPlaylist: (String) -> Unit = {},
    onDone: () -> Unit = {},
) {
    // This scope is tied to this composable's place in the composition, so coroutines launched
    // from it are cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    // initialLink seeds the field only on the first composition; remember has no key here, so a
    // later initialLink does not reset what the user typed.
    var link by remember { mutableStateOf(initialLink) }
    // Null means no error, and non-null marks the field as an error and shows the message under
    // it. start() sets it only for a link with no playlist id, and any edit or a good parse clears
    // it.
    var linkError by remember { mutableStateOf<String?>(null) }
    var ui by remember { mutableStateOf<ImportUiState>(ImportUiState.Entry) }
    // Kept so Cancel can reach the running import. It still holds the last launched job after that
    // job ends, and cancelling a job that has already finished does nothing.
    var job by remember { mutableStateOf<Job?>(null) }

    // Both the Import button and the keyboard Done action call this, and only the Entry layout
    // shows those controls.
    fun start() {
        val id = SpotifyLink.extractPlaylistId(link)
        // A link with no playlist id keeps the user on the entry form with an explanation, and no
        // import work starts.
        if (id == null) {
            linkError =
                "That doesn't look like a Spotify playlist link. In Spotify, open the playlist, " +
                    "tap Share, then Copy link, and paste it here."
            return
        }
        linkError = null
        // The screen switches to the progress layout before the launch, so it changes even before
        // the importer first reports anything.
        ui = ImportUiState.Working(0, 0)
        // On the main thread: under an unconfined effect dispatcher (the UI tests') the import would
        // otherwise go on after its IO work, and wake the recomposer, on the IO thread.
        job = scope.launch(Dispatchers.Main.immediate) {
            try {
                // The importer calls this lambda with done and total counts. Each call replaces
                // ui, so the Working layout recomposes with the newest pair.
                val outcome = container.spotifyImporter.import(id) { done, total ->
                    ui = ImportUiState.Working(done, total)
                }
                // Because this when is used as an expression, it must cover every Outcome case.
                // Done passes its report to the results layout, while NotPublic and Unreadable
                // become Failed with a message telling the user what to do.
                ui = when (outcome) {
                    is Outcome.Done -> ImportUiState.Done(outcome.report)
                    is Outcome.NotPublic ->
                        ImportUiState.Failed(
                            "That playlist isn't public — in Spotify, open the playlist, tap …, and " +
                                "turn on Public, then try again.",
                        )
                    is Outcome.Unreadable ->
                        ImportUiState.Failed(
                            "Spotify's page came back in a shape OffLeash doesn't understand yet, " +
                                "so nothing was imported. Trying again later is safe.",
                        )
                }
            } catch (_: CancellationException) {
                // When the job is cancelled at a suspension point, the import throws
                // CancellationException, and the screen goes back to the entry form with the link
                // still filled in. This catch has to come before the Exception one, which would
                // otherwise treat cancellation as a failure.
                ui = ImportUiState.Entry
            } catch (_: NetworkFailure) {
                // This is caught before the general Exception so that a connectivity problem gets
                // its own message.
                ui = ImportUiState.Failed("Couldn't reach Spotify — check your connection and try again.")
            } catch (_: Exception) {
                // Any other exception also ends on the Failed layout, with a generic message,
                // instead of escaping the coroutine.
                ui = ImportUiState.Failed("Something went wrong while importing, so nothing was saved. Trying again is safe.")
            }
        }
    }

    // s reads ui once, so each branch can use the smart-cast fields of that one state: total,
    // report or message.
    when (val s = ui) {
        is ImportUiState.Entry -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Import from Spotify",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Paste a Spotify playlist link and OffLeash will find its songs on YouTube " +
                        "Music and save them here as one of your playlists — the whole songs, ad-free. " +
                        "No Spotify account or sign-in is needed; the playlist just has to be public.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                // Every edit clears linkError, so an error message stays only until the user
                // changes the link.
                OutlinedTextField(
                    value = link,
                    onValueChange = {
                        link = it
                        linkError = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Spotify playlist link") },
                    placeholder = { Text("open.spotify.com/playlist/…") },
                    isError = linkError != null,
                    supportingText = linkError?.let { { Text(it) } },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { start() }),
                )
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { start() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = link.isNotBlank(),
                ) { Text("Import playlist") }
                Spacer(Modifier.height(24.dp))
                Text(
                    text = "For your Liked Songs: in Spotify, select all of them, add them to a new " +
                        "playlist, make it Public, then import its link here.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Playlists of any size import whole — OffLeash reads every song Spotify " +
                        "lists publicly, not just the first page.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        is ImportUiState.Working -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(48.dp))
                CircularProgressIndicator(modifier = Modifier.size(40.dp))
                Spacer(Modifier.height(16.dp))
                // total stays 0 until the importer reports a count. For example, Working(0, 0)
                // reads "Reading the playlist…", and Working(5, 12) reads "Finding your songs… 5
                // of 12".
                val progress = if (s.total > 0) {
                    "Finding your songs… ${s.done} of ${s.total}"
                } else {
                    "Reading the playlist…"
                }
                Text(
                    text = progress,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Each song is matched on YouTube Music before it's saved.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(24.dp))
                // Cancels the import coroutine, and the CancellationException catch in start()
                // then returns the screen to Entry. If job is null, the call is skipped.
                OutlinedButton(onClick = { job?.cancel() }) { Text("Cancel") }
            }
        }
        is ImportUiState.Done -> {
            val report = s.report
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
            ) {
                item {
                    // Passes the report and both callbacks to SpotifyImportItemContent and calls
                    // invoke() with it as receiver. onOpenPlaylist and onDone are used nowhere
                    // else in this screen.
                    with(SpotifyImportItemContent(report, onOpenPlaylist, onDone)) { invoke() }
                }
                // The unmatched heading and its rows appear only when at least one track found no
                // match.
                if (report.unmatched.isNotEmpty()) {
                    item {
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = "Couldn't find these on YouTube Music — they weren't added:",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // Adds one UnmatchedItem row for each unmatched SpotifyTrackEntry, in the
                    // order the report lists them.
                    items(report.unmatched) { track -> UnmatchedItem(track) }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
        is ImportUiState.Failed -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Import didn't finish",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = s.message,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                // Goes back to the entry form without clearing link, so the same link can be
                // retried at once. The button starts no import by itself.
                Button(onClick = { ui = ImportUiState.Entry }) { Text("Try again") }
            }
        }
    }
}

/** One track the import found no match for: its title over its artists. */
@Composable
private fun UnmatchedItem(entry: SpotifyTrackEntry) {
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        Text(
            text = entry.title,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The artists are joined with ", ". For example, ["A", "B"] shows "A, B", and an empty
        // list shows an empty line.
        Text(
            text = entry.artists.joinToString(", "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
