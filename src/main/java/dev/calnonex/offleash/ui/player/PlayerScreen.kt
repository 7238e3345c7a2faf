/*
 * Draws the expanded player from the queue controller's flows (queue, playback, speed and sleep
 * timer) plus the local playlists, and sends the transport, speed and timer controls back to that
 * controller. A panel value chooses whether artwork, the queue or the lyrics fill the flexible
 * area above the title, scrubber and transport row. Lyrics are fetched on the IO dispatcher on a
 * cache miss and kept in a file-level cache for the rest of the process, so a track seen before
 * skips the fetch. The screen itself holds only UI state: the panel, the scrub drag and which menu
 * is open.
 */
package dev.calnonex.offleash.ui.player

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.R
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.LyricsResult
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.playback.RepeatMode
import dev.calnonex.offleash.playback.LyricsCache
import dev.calnonex.offleash.playback.PLAYBACK_SPEED_STEPS
import dev.calnonex.offleash.playback.SLEEP_TIMER_MINUTE_OPTIONS
import dev.calnonex.offleash.playback.SleepTimerState
import dev.calnonex.offleash.playback.currentLyricsIndex
import dev.calnonex.offleash.playback.formatPlaybackSpeed
import dev.calnonex.offleash.playback.formatSleepTimerRemaining
import dev.calnonex.offleash.playback.lyricsAreSynced
import dev.calnonex.offleash.playback.nearestSpeedStep
import dev.calnonex.offleash.playback.showLoadingIndicator
import dev.calnonex.offleash.playback.sleepTimerRemainingMs
import dev.calnonex.offleash.ui.components.ArtworkImage
import dev.calnonex.offleash.ui.components.TrackOverflowMenu
import dev.calnonex.offleash.ui.components.formatDuration
import dev.calnonex.offleash.ui.components.rememberTrackActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Lyrics looked up this process, kept across openings of the player. */
private val lyricsCache = LyricsCache()

/** What fills the space above the controls: the artwork, the queue or the lyrics. */
private enum class PlayerPanel { ARTWORK, QUEUE, LYRICS }

/** Repeat cycles OFF -> ALL -> ONE -> OFF. */
private fun nextRepeatMode(mode: RepeatMode): RepeatMode = when (mode) {
    // Each tap moves one step along the cycle; for example, a queue on ALL goes to ONE.
    RepeatMode.OFF -> RepeatMode.ALL
    RepeatMode.ALL -> RepeatMode.ONE
    RepeatMode.ONE -> RepeatMode.OFF
}

/** Timed lines from LRCLIB when it has them, else YouTube Music's plain text. Blocking. */
private fun fetchLyrics(client: YoutubeiClient, track: Track): LyricsResult =
    client.syncedLyrics(track.title, track.artists.firstOrNull().orEmpty(), track.durationSeconds)
        ?.let { LyricsResult.Found(it, "LRCLIB") }
        ?: client.lyrics(track.videoId)

/**
 * The full player, drawn over the app while expanded. Album and artist links and the collapse
 * button call back; [onBack] collapses it.
 */
@Composable
fun PlayerScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
) {
    // The transport, speed and sleep-timer controls below all call this controller.
    val controller = container.queueController
    // Kept as State objects rather than delegated, so click lambdas read .value at the moment of
    // the tap. The objects themselves are also used as remember keys further down.
    val queueState = controller.queueState.collectAsState()
    val playbackState = controller.playbackState.collectAsState()
    val speed by controller.speedState.collectAsState()
    val sleepTimer by controller.sleepTimerState.collectAsState()
    val playlists by container.localPlaylistStore.playlists.collectAsState()
    // This scope lives while the player is shown and is handed to the queue panel for its playlist
    // actions.
    val scope = rememberCoroutineScope()
    // Plain remember, so leaving and reopening the player starts on the artwork again.
    var panel by remember { mutableStateOf(PlayerPanel.ARTWORK) }
    // Null when the queue is empty, which ends the column right after the header below.
    val track = queueState.value.currentTrack
    val positionMs = playbackState.value.positionMs
    val durationMs = playbackState.value.durationMs
    // While the thumb is held the scrubber shows the drag, not the player position.
    var dragging by remember { mutableStateOf(false) }
    // A fraction of the duration from 0 to 1, matching the scrubber's value. It is multiplied back
    // to milliseconds when the drag ends.
    var dragValue by remember { mutableStateOf(0f) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Collapse player")
                }
                Text(
                    stringResource(R.string.now_playing),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
            // Nothing to show once the queue empties; the collapse button stays.
            if (track == null) return@Column

            // Weight 1 gives this box all the height the fixed rows leave, so the controls keep
            // their place at the bottom whichever panel is shown.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                when (panel) {
                    // The hero image is used when the track has one, else the regular thumbnail,
                    // drawn in a full-width square box.
                    PlayerPanel.ARTWORK -> ArtworkImage(
                        track.heroThumbnailUrl ?: track.thumbnailUrl,
                        contentDescription = track.title,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                    )
                    // The queue gets the screen's scope for its playlist actions and the playlists
                    // for its add-to-playlist menus.
                    PlayerPanel.QUEUE -> PlayerQueue(container, queueState.value.tracks, queueState.value.currentIndex, playlists, scope, onAlbumClick, onArtistClick)
                    // Passing positionMs recomposes the lyrics on each position update, so the
                    // highlighted line can advance.
                    PlayerPanel.LYRICS -> PlayerLyrics(container.client, track, positionMs)
                }
            }

            Spacer(Modifier.height(16.dp))
            ScrollingOnceText(
                track.title,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // Artist and album open their pages only when the track carries their browse ids.
            Text(
                track.artists.joinToString(", "),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = track.artistBrowseId?.takeIf { it.isNotBlank() }
                    ?.let { id -> Modifier.clickable { onArtistClick(id) } } ?: Modifier,
            )
            // The album line is left out entirely for tracks without an album name.
            track.album?.let { album ->
                Text(
                    album,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = track.albumBrowseId?.takeIf { it.isNotBlank() }
                        ?.let { id -> Modifier.clickable { onAlbumClick(id) } } ?: Modifier,
                )
            }

            // Outside a drag the value is position over duration: 30,000 of 120,000 ms gives 0.25,
            // and an unknown duration of 0 shows 0 rather than dividing by zero. The first move
            // marks the drag. On release the seek goes to dragValue times the duration, so 0.5 of
            // 120,000 ms seeks to 60,000.
            PlayerScrubber(
                value = if (dragging) dragValue else if (durationMs > 0) positionMs.toFloat() / durationMs else 0f,
                dragging = dragging,
                onValueChange = { dragging = true; dragValue = it },
                onValueChangeFinished = {
                    controller.seek((dragValue * durationMs).toLong())
                    dragging = false
                },
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Integer division drops the part below a second, so 61,999 ms is passed on as 61.
                Text(formatDuration((positionMs / 1000L).toInt()), style = MaterialTheme.typography.labelMedium)
                Text(remainingTimeLabel(durationMs, positionMs), style = MaterialTheme.typography.labelMedium)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Sends the opposite of the shuffle flag read at tap time; the icon's tint and
                // description follow the same flag.
                IconButton(onClick = { controller.setShuffle(!queueState.value.isShuffled) }) {
                    Icon(
                        Icons.Default.Shuffle,
                        contentDescription = stringResource(R.string.shuffle) + if (queueState.value.isShuffled) ": on" else ": off",
                        tint = if (queueState.value.isShuffled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = { controller.previous() }) {
                    Icon(Icons.Default.SkipPrevious, contentDescription = "Previous")
                }
                // A fixed 64 dp primary circle holds either the spinner or the play/pause button,
                // so the row's layout does not shift between them.
                Box(
                    modifier = Modifier.size(64.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // A spinner replaces the button while resolving or buffering.
                    if (showLoadingIndicator(playbackState.value.isResolving, playbackState.value.isBuffering)) {
                        CircularProgressIndicator(color = MaterialTheme.colorScheme.onPrimary)
                    } else {
                        IconButton(onClick = { controller.togglePlayPause() }, modifier = Modifier.size(64.dp)) {
                            // Remembered against the playbackState object rather than its value,
                            // and invoked at once to draw the icon inside the button.
                            remember(playbackState) { PlayerScreenPlayPauseIcon(playbackState) }()
                        }
                    }
                }
                IconButton(onClick = { controller.next() }) {
                    Icon(Icons.Default.SkipNext, contentDescription = "Next")
                }
                // The next mode comes from passing the repeat mode read at tap time through
                // nextRepeatMode.
                IconButton(onClick = { controller.setRepeatMode(nextRepeatMode(queueState.value.repeatMode)) }) {
                    remember(queueState) { PlayerScreenRepeatModeIcon(queueState) }()
                }
            }

            // The single next track; tapping it opens the queue.
            upNextTrack(queueState.value)?.let { next ->
                Text(
                    "Up next: ${next.title}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth().clickable { panel = PlayerPanel.QUEUE }.padding(vertical = 8.dp),
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Toggles between queue and artwork; from the lyrics panel it opens the queue.
                IconButton(onClick = { panel = if (panel == PlayerPanel.QUEUE) PlayerPanel.ARTWORK else PlayerPanel.QUEUE }) {
                    Icon(Icons.Default.QueueMusic, contentDescription = stringResource(R.string.queue))
                }
                // Shows and sets the controller's speed settings, the same values the settings
                // screen shows and sets.
                SpeedMenu(
                    speed = speed.speed,
                    preservePitch = speed.preservePitch,
                    onSpeed = { controller.setSpeed(it) },
                    onPreservePitch = { controller.setPreservePitch(it) },
                )
                // The menu reads the timer state collected above, and each choice goes straight to
                // the controller.
                SleepTimerMenu(
                    state = sleepTimer,
                    onMinutes = { controller.setSleepTimer(it) },
                    onEndOfTrack = { controller.setSleepTimerEndOfTrack() },
                    onCancel = { controller.cancelSleepTimer() },
                )
                // Toggles between lyrics and artwork; from the queue panel it opens the lyrics.
                IconButton(onClick = { panel = if (panel == PlayerPanel.LYRICS) PlayerPanel.ARTWORK else PlayerPanel.LYRICS }) {
                    Icon(Icons.Default.Lyrics, contentDescription = "Lyrics")
                }
            }
        }
    }
}

/** The queue: tap a row to jump to it; each row has the track's overflow actions. */
@Composable
private fun PlayerQueue(
    container: AppContainer,
    tracks: List<Track>,
    currentIndex: Int,
    playlists: List<LocalPlaylist>,
    scope: CoroutineScope,
    onAlbumClick: (String) -> Unit,
    onArtistClick: (String) -> Unit,
) {
    // "Go to song" would reopen the player that is already showing, so it does nothing here.
    val trackActions = rememberTrackActions(container, onAlbumClick, onArtistClick, onShowPlayer = {})
    // The list starts scrolled to the playing track, with a negative index clamped to 0. The
    // initial index is read only when the state is first created, so later track changes do not
    // scroll the list.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = currentIndex.coerceAtLeast(0))
    LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
        // The key lambda builds an "index:videoId" string. The same video queued at positions 2
        // and 5 therefore still yields two different strings, such as "2:abc" and "5:abc".
        items(
            count = tracks.size,
            key = QueueItemKey({ index, t: Track -> "$index:${t.videoId}" }, tracks),
            contentType = QueueItemContentType(tracks),
        ) { index ->
            val t = tracks[index]
            // Tapping a row jumps playback to that position in the queue through the controller.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { container.queueController.playIndex(index) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ArtworkImage(t.thumbnailUrl, contentDescription = null, shape = RoundedCornerShape(4.dp), modifier = Modifier.size(40.dp))
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The playing row is bold and in the primary color; the others use onSurface.
                    Text(
                        t.title,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (index == currentIndex) FontWeight.Bold else FontWeight.Normal,
                        color = if (index == currentIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        t.artists.joinToString(", "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Each row's overflow menu gets queue and playlist handlers bound to the
                // container, with the screen's scope for the playlist ones.
                TrackOverflowMenu(
                    track = t,
                    actions = trackActions,
                    onPlayNext = PlayerScreenPlayNextAction(container),
                    onAddToQueue = PlayerScreenAddToQueueAction(container),
                    playlists = playlists,
                    onAddToPlaylist = PlayerScreenAddToPlaylistAction(scope, container),
                    onCreatePlaylist = PlayerScreenCreatePlaylistAction(scope, container),
                )
            }
        }
    }
}

/** Synced lines follow [positionMs]; plain lyrics show as text; otherwise the reason they are missing. */
@Composable
private fun PlayerLyrics(client: YoutubeiClient, track: Track, positionMs: Long) {
    // Keyed on the video id, so a new track starts from its cached result, or from null when it
    // has not been fetched in this process.
    var result by remember(track.videoId) { mutableStateOf(lyricsCache.get(track.videoId)) }
    // The result is set on the main thread: under an unconfined effect dispatcher (the UI tests')
    // the effect would otherwise go on, and wake the recomposer, on the IO thread.
    LaunchedEffect(track.videoId) {
        // Fetches only on a cache miss. If the track changes mid-fetch, the effect is cancelled
        // and withContext throws instead of returning, so the stale result is neither shown nor
        // cached.
        if (result == null) withContext(Dispatchers.Main.immediate) {
            result = withContext(Dispatchers.IO) { fetchLyrics(client, track) }
                .also { lyricsCache.put(track.videoId, it) }
        }
    }
    // Null means still loading, so a spinner shows until the fetch returns.
    when (val r = result) {
        null -> CircularProgressIndicator()
        is LyricsResult.Unavailable -> Text(
            r.reason,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        is LyricsResult.Found -> {
            val synced = lyricsAreSynced(r.lines)
            // -1 means no line is highlighted, and unsynced lyrics always get -1.
            val current = if (synced) currentLyricsIndex(r.lines, positionMs) else -1
            val listState = rememberLazyListState()
            // Re-runs whenever the current line changes and scrolls that line into view; a
            // negative index skips the scroll.
            LaunchedEffect(current) { if (current >= 0) listState.animateScrollToItem(current) }
            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                // Each line is its own lazy item, so its index matches the one scrolled to above.
                itemsIndexed(r.lines) { index, line ->
                    Text(
                        line.text,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = if (index == current) FontWeight.Bold else FontWeight.Normal,
                        color = when {
                            // Unsynced lyrics show every line at full contrast, while synced
                            // lyrics dim all but the current line.
                            !synced || index == current -> MaterialTheme.colorScheme.onSurface
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                }
            }
        }
    }
}

/** Speed steps and keep pitch. */
@Composable
private fun SpeedMenu(
    speed: Float,
    preservePitch: Boolean,
    onSpeed: (Float) -> Unit,
    onPreservePitch: (Boolean) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) {
            // The label shows the step nearest the current speed, so a speed between steps reads
            // as the closest listed one.
            Text(formatPlaybackSpeed(nearestSpeedStep(speed)))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Choosing a step closes the menu before reporting that step.
            PLAYBACK_SPEED_STEPS.forEach { step ->
                DropdownMenuItem(
                    text = { Text(formatPlaybackSpeed(step)) },
                    onClick = { open = false; onSpeed(step) },
                )
            }
            // Flips the value passed in and leaves the menu open. The checkbox has no handler of
            // its own, so the menu item takes the tap.
            DropdownMenuItem(
                text = { Text("Keep pitch") },
                onClick = { onPreservePitch(!preservePitch) },
                trailingIcon = { Checkbox(checked = preservePitch, onCheckedChange = null) },
            )
        }
    }
}

/** Arms the sleep timer for some minutes or the end of the track, cancels it, shows time left. */
@Composable
private fun SleepTimerMenu(
    state: SleepTimerState,
    onMinutes: (Int) -> Unit,
    onEndOfTrack: () -> Unit,
    onCancel: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // Ticks once a second while a deadline is set, so the time left counts down.
    var nowMs by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keyed on the deadline, so any change to it cancels the old loop and starts a new one. The
    // loop checks the state captured at launch, which means a cleared deadline stops the ticking
    // through that restart: the new loop never runs.
    LaunchedEffect(state.deadlineMs) {
        while (state.deadlineMs != null) {
            nowMs = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }
    Box {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { open = true }) {
                Icon(
                    Icons.Default.Bedtime,
                    contentDescription = "Sleep timer",
                    tint = if (state.isArmed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A null time left hides the countdown, and the end-of-track label shows instead when
            // that mode is set.
            val left = sleepTimerRemainingMs(state, nowMs)
            when {
                left != null -> Text(formatSleepTimerRemaining(left), style = MaterialTheme.typography.labelMedium)
                state.endOfTrack -> Text("End of track", style = MaterialTheme.typography.labelMedium)
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each preset closes the menu and arms the timer for that many minutes.
            SLEEP_TIMER_MINUTE_OPTIONS.forEach { minutes ->
                DropdownMenuItem(
                    text = { Text("$minutes minutes") },
                    onClick = { open = false; onMinutes(minutes) },
                )
            }
            DropdownMenuItem(
                text = { Text("End of track") },
                onClick = { open = false; onEndOfTrack() },
            )
            // Cancel is offered only while the timer is armed.
            if (state.isArmed) {
                DropdownMenuItem(
                    text = { Text("Cancel timer") },
                    onClick = { open = false; onCancel() },
                )
            }
        }
    }
}
