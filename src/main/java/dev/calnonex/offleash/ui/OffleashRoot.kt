/*
 * Builds the app's single-activity UI: a Scaffold whose bottom bar stacks a mini player over four
 * tabs, a NavHost holding every route, and a splash and full player drawn over both. State comes
 * from the container's flows (queue, playback, named error, pending share, show-player requests),
 * and effects turn changes in them into navigation, snackbars or player expansion. The
 * playerExpanded flag is shared state: it hides the mini player, draws the full player, enables
 * back-to-collapse, hides the system bars and suppresses error snackbars. Route strings are built
 * by remembered lambdas that URI-encode ids so they fit the NavHost's route patterns.
 */
package dev.calnonex.offleash.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.R
import dev.calnonex.offleash.playback.HalloweenSplash
import dev.calnonex.offleash.playback.SplashGate
import dev.calnonex.offleash.playback.showLoadingIndicator
import dev.calnonex.offleash.ui.about.AboutScreen
import dev.calnonex.offleash.ui.components.AboutIcon
import dev.calnonex.offleash.ui.components.ArtworkImage
import dev.calnonex.offleash.ui.components.HomeIcon
import dev.calnonex.offleash.ui.components.LibraryIcon
import dev.calnonex.offleash.ui.components.PlayPauseIcon
import dev.calnonex.offleash.ui.components.SearchIcon
import dev.calnonex.offleash.ui.components.SkipNextIcon
import dev.calnonex.offleash.ui.home.HomeScreen
import dev.calnonex.offleash.ui.library.SpotifyImportScreen
import dev.calnonex.offleash.ui.player.PlayerScreen
import dev.calnonex.offleash.ui.settings.DownloadsScreen

/** Navigation transition duration in milliseconds. */
private const val NAV_TRANSITION_MS = 220

/** Splash fade-out length. */
private const val SPLASH_EXIT_MS = 250

/**
 * The bottom tab bar shows only for these routes. The match is against destination.route, which
 * for routes with arguments is the pattern itself, such as "album/{id}", so detail screens never
 * match.
 */
private val TOP_LEVEL_ROUTES = setOf("home", "search", "library", "about")

/**
 * Owns the UI-only state (playerExpanded, splashDismissed, snackbar host) and reads everything
 * else from the container; helpers below draw the mini player and toggle the system bars.
 */
@Composable
fun OffleashRoot(container: AppContainer) {
    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Null until the NavHost has set its graph; null is not in TOP_LEVEL_ROUTES, so no tabs show
    // during that first frame.
    val currentRoute = backStackEntry?.destination?.route
    val queueState by container.queueController.queueState.collectAsState()
    val playbackState by container.queueController.playbackState.collectAsState()
    val namedError by container.queueController.namedError.collectAsState()
    // Whether the full-screen player is showing; saved across activity recreation.
    var playerExpanded by rememberSaveable { mutableStateOf(false) }
    // Plain remember: a snackbar that is showing is lost on activity recreation, and the error
    // effect below shows it again if namedError is still set.
    val snackbarHostState = remember { SnackbarHostState() }

    // Launch splash: shown until dismissed, and only while SplashGate allows it given whether
    // the player already has a media item loaded.
    var splashDismissed by remember { mutableStateOf(false) }
    // Computed once; only selects which splash content gets shown (see below).
    val halloweenWindow = remember { HalloweenSplash.isActiveToday() }
    // Recomputed on every recomposition. splashDismissed uses plain remember, so after activity
    // recreation it starts false again and SplashGate alone decides whether the splash returns.
    val showSplash = !splashDismissed && SplashGate.shouldShow(container.player.currentMediaItem != null)

    // Keyed on showSplash, so a skip that flips it to false cancels this coroutine mid-delay and
    // the timed dismissal never fires late; markShown runs each time showSplash becomes true.
    LaunchedEffect(showSplash) {
        if (showSplash) {
            SplashGate.markShown()
            // Dismiss the splash after a fixed dwell.
            kotlinx.coroutines.delay(3_800)
            // With a dwell of 3_800 ms and a SPLASH_EXIT_MS fade, the splash is gone about 4_050
            // ms after it first appears.
            splashDismissed = true
        }
    }

    // A pending Spotify share opens the import screen with the shared link, then is cleared.
    val pendingSpotifyShare by container.pendingSpotifyShare.collectAsState()
    // Also keyed on the back stack's start: on a cold start by a share this effect runs before the
    // NavHost (composed inside the Scaffold) has set its graph, so it waits for the first entry.
    LaunchedEffect(pendingSpotifyShare, backStackEntry == null) {
        // The effect restarts when backStackEntry stops being null, so a share that arrived before
        // the graph was set is handled on that second run.
        val link = pendingSpotifyShare ?: return@LaunchedEffect
        if (backStackEntry == null) return@LaunchedEffect
        // Cleared before navigating, so a later recomposition or restart of this effect with the
        // same share cannot push the import screen a second time.
        container.pendingSpotifyShare.value = null
        // The link is encoded because characters such as '?', '&' and '/' in a shared URL would
        // otherwise break the "spotifyImport?link={link}" pattern.
        navController.navigate("spotifyImport?link=${android.net.Uri.encode(link)}")
    }

    // Each new show-player request expands the full player.
    val showPlayerRequests by container.showPlayerRequests.collectAsState()
    // The flow carries a counter, and the effect reruns on each new value. Going from 0 to 1
    // expands the player; if the user collapses it, the next request (1 to 2) expands it again.
    // The starting 0 never expands.
    LaunchedEffect(showPlayerRequests) {
        if (showPlayerRequests > 0) {
            playerExpanded = true
        }
    }

    // A named error while the full player is collapsed shows a snackbar with a retry action.
    val tryAgainLabel = stringResource(R.string.try_again)
    // Keyed on both values: expanding the player restarts the effect, which cancels the suspended
    // showSnackbar and removes the snackbar; collapsing with the error still set shows it again.
    LaunchedEffect(namedError, playerExpanded) {
        val error = namedError
        if (error != null && !playerExpanded) {
            val outcome = snackbarHostState.showSnackbar(
                message = error,
                actionLabel = tryAgainLabel,
                withDismissAction = false,
                duration = SnackbarDuration.Long,
            )
            // Only an explicit tap on the action retries; a timeout or swipe gives Dismissed and
            // nothing happens. namedError is not cleared here.
            if (outcome == SnackbarResult.ActionPerformed) container.queueController.retryCurrent()
        }
    }

    // Remembered navigation actions so routes receive stable lambdas.
    val openAlbum = remember(navController) {{ id: String -> navController.navigate("album/${android.net.Uri.encode(id)}") }}
    // Ids go into a path segment, so encoding keeps a '/' or '?' in an id from splitting the
    // route; for example "a b" becomes "artist/a%20b".
    val openArtist = remember(navController) {{ id: String -> navController.navigate("artist/${android.net.Uri.encode(id)}") }}
    // A null params omits the query, so the route's params argument falls back to its null
    // default; a non-null one is encoded as well.
    val openPlaylist = remember(navController) {
        { id: String, params: String? ->
            if (params != null) navController.navigate("playlist/${android.net.Uri.encode(id)}?params=${android.net.Uri.encode(params)}")
            else navController.navigate("playlist/${android.net.Uri.encode(id)}")
        }
    }
    // Feed rows hand over a playlist's id and title; a title is no browse params, so none is sent.
    val openFeedPlaylist = remember(openPlaylist) { { id: String, _: String? -> openPlaylist(id, null) } }

    // Hide the system bars while the splash or the full player is showing.
    TransientSystemBars(showSplash || playerExpanded)

    // The splash and the full player are drawn over the scaffold.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // Decides the bottom bar's inset handling; the same membership test at the NavigationBar below
    // decides whether the tabs show at all.
    val showTabs = currentRoute in TOP_LEVEL_ROUTES
    Scaffold(
        bottomBar = {
            // On tab screens the NavigationBar handles the navigation-bar inset; elsewhere the
            // column pads for it so the mini player clears the gesture area.
            Column(
                modifier = if (showTabs) Modifier else Modifier.navigationBarsPadding(),
            ) {
                // Both conditions are needed: without a track there is nothing to show, and while
                // expanded the full player already shows the track. MiniPlayer repeats the null
                // check itself.
                if (queueState.currentTrack != null && !playerExpanded) {
                    MiniPlayer(container = container, onExpand = { playerExpanded = true })
                }
                if (currentRoute in TOP_LEVEL_ROUTES) {
                    // launchSingleTop keeps a second tap on the current tab from stacking a copy
                    // of it. No popUpTo is set, so switching tabs pushes entries and back walks
                    // through tabs visited earlier.
                    NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
                        NavigationBarItem(
                            selected = currentRoute == "home",
                            onClick = { navController.navigate("home") { launchSingleTop = true } },
                            icon = { HomeIcon() },
                            label = { Text(stringResource(R.string.nav_home)) },
                        )
                        NavigationBarItem(
                            selected = currentRoute == "search",
                            onClick = { navController.navigate("search") { launchSingleTop = true } },
                            icon = { SearchIcon() },
                            label = { Text(stringResource(R.string.nav_search)) },
                        )
                        NavigationBarItem(
                            selected = currentRoute == "library",
                            onClick = { navController.navigate("library") { launchSingleTop = true } },
                            icon = { LibraryIcon() },
                            label = { Text(stringResource(R.string.nav_library)) },
                        )
                        NavigationBarItem(
                            selected = currentRoute == "about",
                            onClick = { navController.navigate("about") { launchSingleTop = true } },
                            icon = { AboutIcon() },
                            label = { Text(stringResource(R.string.nav_about)) },
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = "home",
            modifier = Modifier.fillMaxSize().padding(padding),
            // Fade with a small horizontal slide on enter and pop-exit.
            enterTransition = { fadeIn(tween(NAV_TRANSITION_MS)) + slideInHorizontally(tween(NAV_TRANSITION_MS)) { it / 8 } },
            exitTransition = { fadeOut(tween(NAV_TRANSITION_MS)) },
            popEnterTransition = { fadeIn(tween(NAV_TRANSITION_MS)) },
            popExitTransition = { fadeOut(tween(NAV_TRANSITION_MS)) + slideOutHorizontally(tween(NAV_TRANSITION_MS)) { it / 8 } },
        ) {
            // Charts and moods are pushed over home; tapping a feed item opens album, artist or
            // playlist through the shared lambdas.
            composable("home") {
                HomeScreen(
                    container,
                    onOpenCharts = { navController.navigate("charts") },
                    onOpenMoods = { navController.navigate("moods") },
                    onAlbumClick = openAlbum,
                    onArtistClick = openArtist,
                    onPlaylistClick = openFeedPlaylist,
                )
            }
            // The route object is built from the container and navigation lambdas, then invoked
            // with the back stack entry inside the composable's scope.
            composable("charts") {
                with(ChartsComposable(
                    container,
                    openAlbum,
                    openArtist,
                    openFeedPlaylist,
                )) { invoke(it) }
            }
            composable("moods") {
                // Unlike the other routes, this one receives navController itself rather than
                // navigation lambdas.
                with(MoodsComposable(navController, container)) { invoke(it) }
            }
            // Both path segments are required; a route string missing either one does not match
            // this destination.
            composable(
                "mood/{params}/{title}",
                arguments = listOf(
                    navArgument("params") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType },
                ),
            ) {
                with(MoodPlaylistsComposable(
                    container,
                    openAlbum,
                    openArtist,
                    openFeedPlaylist,
                )) { invoke(it) }
            }
            composable("search") {
                // SearchRouteContent returns a function that is called at once with the animated
                // content scope and the back stack entry.
                SearchRouteContent(
                    container,
                    openAlbum,
                    openArtist,
                    openFeedPlaylist,
                )(this, it)
            }
            // Library receives navController directly, alongside the album and artist lambdas.
            composable("library") {
                LibraryRouteContent(
                    container,
                    navController,
                    openAlbum,
                    openArtist,
                )(this, it)
            }
            // The link argument is nullable with a null default, so a plain "spotifyImport" route
            // also matches here.
            composable(
                "spotifyImport?link={link}",
                arguments = listOf(navArgument("link") { type = NavType.StringType; nullable = true; defaultValue = null }),
            ) {
                SpotifyImportScreen(
                    container,
                    initialLink = it.arguments?.getString("link").orEmpty(),
                    onOpenPlaylist = { id -> navController.navigate("localPlaylist/${android.net.Uri.encode(id)}") },
                    onDone = { navController.popBackStack() },
                )
            }
            composable("about") {
                AboutScreen(
                    container,
                    onOpenDiagnostics = { navController.navigate("diagnostics") },
                    onOpenSettings = { navController.navigate("settings") },
                )
            }
            composable("settings") {
                // The trailing lambda is how settings opens the downloads screen.
                with(SettingsComposable(container) { navController.navigate("downloads") }) { invoke(it) }
            }
            composable("downloads") {
                DownloadsScreen(container)
            }
            composable("diagnostics") {
                with(PlaybackDiagnosticsComposable(container)) { invoke(it) }
            }
            // The id arrives URI-encoded from openAlbum; it is a required path segment.
            composable(
                "album/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) {
                with(AlbumComposable(
                    container,
                    openAlbum,
                    openArtist,
                )) { invoke(it) }
            }
            composable(
                "artist/{id}",
                arguments = listOf(
                    navArgument("id") { type = NavType.StringType },
                ),
            ) {
                with(ArtistComposable(
                    container,
                    openAlbum,
                    openArtist,
                    openFeedPlaylist,
                )) { invoke(it) }
            }
            // Matches routes built by openPlaylist both with and without the params query.
            composable(
                "playlist/{id}?params={params}",
                arguments = listOf(
                    navArgument("id") { type = NavType.StringType },
                    navArgument("params") { type = NavType.StringType; nullable = true; defaultValue = null },
                ),
            ) {
                with(PlaylistComposable(
                    container,
                    openAlbum,
                    openArtist,
                )) { invoke(it) }
            }
            // Reached from the import screen's onOpenPlaylist with an encoded local playlist id.
            composable(
                "localPlaylist/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) {
                with(LocalPlaylistComposable(
                    container,
                    openAlbum,
                    openArtist,
                )) { invoke(it) }
            }
        }
        // Back collapses the full player like a sheet instead of popping the screen behind it.
        // Composed after the NavHost so that its callback is the later one and wins over the
        // NavHost's own back handling.
        BackHandler(enabled = playerExpanded) { playerExpanded = false }
    }

    // Splash host — fades away instead of popping out.
    AnimatedVisibility(
        visible = showSplash,
        exit = fadeOut(tween(SPLASH_EXIT_MS)),
    ) {
        // Halloween variant during its window, the regular splash otherwise.
        if (halloweenWindow) {
            // Skipping sets splashDismissed, which turns showSplash false: the fade-out starts and
            // the dwell coroutine is cancelled.
            HalloweenSplashScreen(onSkip = { splashDismissed = true })
        } else {
            SplashScreen(onSkip = { splashDismissed = true })
        }
    }

    // Full player drawn over everything while expanded.
    if (playerExpanded) {
        // Album and artist taps collapse the player before navigating, so the new screen is
        // visible in the NavHost underneath rather than hidden behind the player.
        PlayerScreen(
            container = container,
            onBack = { playerExpanded = false },
            onAlbumClick = { id -> playerExpanded = false; openAlbum(id) },
            onArtistClick = { id -> playerExpanded = false; openArtist(id) },
        )
    }
    }
}

/**
 * Shows the current track's artwork, title and artists with play/pause and skip buttons; tapping
 * the row calls onExpand. It collects queue and playback state itself and draws nothing when there
 * is no current track.
 */
@Composable
private fun MiniPlayer(container: AppContainer, onExpand: () -> Unit) {
    val queueState by container.queueController.queueState.collectAsState()
    val playbackState by container.queueController.playbackState.collectAsState()
    val track = queueState.currentTrack ?: return

    Surface(
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "Open the full player", onClick = onExpand),
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // shape = null is passed through to ArtworkImage as given; the size is fixed at 44 dp.
            ArtworkImage(track.thumbnailUrl, contentDescription = track.title, shape = null, modifier = Modifier.size(44.dp))
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text all width left after the artwork and buttons, so long
            // titles ellipsize instead of pushing the buttons off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    track.title,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // Artists are joined with ", ", so two artists read "A, B" on one line.
                Text(
                    track.artists.joinToString(", "),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A spinner replaces the play/pause button while resolving or buffering.
            if (showLoadingIndicator(playbackState.isResolving, playbackState.isBuffering)) {
                // 48 dp with 12 dp padding matches an IconButton's 48 dp touch size, so the skip
                // button does not shift when the spinner replaces play/pause.
                CircularProgressIndicator(modifier = Modifier.size(48.dp).padding(12.dp))
            } else {
                // Play/pause and next go straight to the queue controller; the icon follows
                // playbackState on the next recomposition.
                IconButton(onClick = { container.queueController.togglePlayPause() }) {
                    PlayPauseIcon(playbackState)
                }
            }
            IconButton(onClick = { container.queueController.next() }) {
                SkipNextIcon()
            }
        }
    }
}

/**
 * Hides the status and navigation bars while active is true and shows them otherwise. The effect
 * reruns whenever active or the context changes, and it does nothing if no Activity is found.
 */
@Composable
private fun TransientSystemBars(active: Boolean) {
    val context = LocalContext.current
    DisposableEffect(context, active) {
        // findActivity() walks ContextWrapper.baseContext, so it finds the Activity through
        // any depth of context wrapping.
        val window = findActivity(context)?.window
        window?.let {
            val controller = WindowCompat.getInsetsController(it, it.decorView)
            // With bars hidden, a swipe from the edge shows them for a moment and then they hide
            // again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            // Showing on inactive is not redundant with onDispose: on first composition with
            // active false, nothing has been disposed yet.
            if (active) controller.hide(WindowInsetsCompat.Type.systemBars())
            else controller.show(WindowInsetsCompat.Type.systemBars())
        }
        // On a change from true to false, this dispose shows the bars and the new effect shows
        // them again. Leaving composition while active also restores them, so they do not stay
        // hidden on other screens.
        onDispose {
            // Bring the bars back if this effect had hidden them.
            if (active && window != null) {
                WindowCompat.getInsetsController(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}

/**
 * Returns the first Activity found along the baseContext chain, or null once it reaches a context
 * that is neither an Activity nor a ContextWrapper. Being tailrec, deep wrapping does not grow the
 * call stack.
 */
private tailrec fun findActivity(context: android.content.Context): android.app.Activity? =
    when (context) {
        is android.app.Activity -> context
        is android.content.ContextWrapper -> findActivity(context.baseContext)
        else -> null
    }
