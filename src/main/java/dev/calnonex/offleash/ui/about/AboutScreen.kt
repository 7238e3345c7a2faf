/*
 * Builds the About screen as one vertically scrolling, centred Compose column. The column holds a
 * battery-restriction card, the brand mark, the app name and version, two navigation buttons, the
 * app description, the license notice and the third-party credits. The version comes from the
 * package manager through readVersionName, and the edition line appears only when the build sets a
 * label. The only state the screen owns is the showLicense flag. It both switches the toggle
 * button's text and keys the remembered license text, so the raw GPLv3 resource is read only after
 * the reader asks for it.
 */
package dev.calnonex.offleash.ui.about

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Spacer
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.BuildConfig
import dev.calnonex.offleash.R
import dev.calnonex.offleash.ui.components.BatteryRestrictionCard
import kotlin.io.readText
import kotlin.io.use

/**
 * Third-party libraries bundled with the app and their licenses,
 * listed under "Built with" on the About screen.
 */
private val THIRD_PARTY_CREDITS = listOf(
    "Kotlin standard library" to "Apache License 2.0",
    "Jetpack Compose (UI, Material 3, Navigation, Lifecycle)" to "Apache License 2.0",
    "AndroidX Media3 (ExoPlayer, session, datasource, datasource-okhttp)" to "Apache License 2.0",
    "OkHttp" to "Apache License 2.0",
    "kotlinx-serialization" to "Apache License 2.0",
    "kotlinx-coroutines" to "Apache License 2.0",
    "Coil" to "Apache License 2.0",
)

/**
 * The app's own version name, read from the package info; empty when it
 * is missing or cannot be read.
 */
private fun readVersionName(context: Context): String =
    try {
        // getPackageInfo with an int flags argument is deprecated on newer API levels, hence the
        // suppression. Flags 0 asks for no extra data. Any exception, such as the package not
        // being found, is swallowed and yields the empty string.
        @Suppress("DEPRECATION")
        context.packageManager
            .getPackageInfo(context.packageName, 0)
            .versionName
            .orEmpty()
    } catch (e: Exception) {
        ""
    }

/**
 * Keeps no state apart from the license toggle. Navigation goes through the two callbacks, which
 * default to no-ops so the screen can be composed without wiring them.
 */
@Composable
fun AboutScreen(
    container: AppContainer,
    onOpenDiagnostics: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
) {
    // The same context serves both the package lookup and the raw resource read below.
    val context = LocalContext.current
    // Shown under the brand mark so the screen says which build is in hand.
    val versionName = readVersionName(context)
    // The GPLv3 text ships as a raw resource; it is only read while the
    // full license is shown.
    var showLicense by remember { mutableStateOf(false) }
    // The block is keyed on showLicense, so it reruns each time the flag flips. Turning the flag
    // on reads the file, and turning it off replaces the cached text with an empty string. Showing
    // the license again therefore reads the resource anew.
    val licenseText = remember(showLicense) {
        if (!showLicense) {
            ""
        } else {
            // The read runs inline during composition. A missing resource or an IO failure becomes
            // a fixed message instead of an exception that would take down the screen.
            try {
                // use closes the reader, and with it the raw stream, even when readText throws.
                context.resources.openRawResource(R.raw.gpl3)
                    .bufferedReader()
                    .use { it.readText() }
            } catch (e: Exception) {
                "The license text could not be loaded."
            }
        }
    }
    // verticalScroll comes before padding, so the 24 dp inset belongs to the scrolled content and
    // moves with it rather than framing the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Battery restriction note.
        BatteryRestrictionCard()
        Spacer(Modifier.height(16.dp))
        // The brand mark, a vector drawable.
        Image(
            painter = painterResource(R.drawable.calnonex_logo),
            contentDescription = "Bluefield logo",
            modifier = Modifier.size(160.dp),
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "OffLeash Music",
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium,
        )
        // When readVersionName returns the empty string, this line reads just "Version " with
        // nothing after it.
        Text(
            text = "Version $versionName",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // An empty edition label hides this line entirely instead of leaving a blank text row.
        if (BuildConfig.EDITION_LABEL.isNotEmpty()) {
            // Drawn in the primary colour with titleMedium, which sets it apart from the muted
            // version line above.
            Text(
                text = BuildConfig.EDITION_LABEL,
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // Both buttons only call their callbacks; any actual navigation happens in the caller.
        Spacer(Modifier.height(8.dp))
        // Opens the Settings screen.
        TextButton(
            onClick = onOpenSettings,
        ) {
            Text(text = "Background playback (Settings)")
        }
        // Opens the Diagnostics screen.
        TextButton(
            onClick = onOpenDiagnostics,
        ) {
            Text(text = "Diagnostics")
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Breed don't fall.",
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(24.dp))
        // The long paragraphs set no textAlign, so their wrapped lines stay start-aligned. The
        // one-line texts above are centred instead.
        Text(
            text = "OffLeash Music is a Bluefield app, built by Harbor Works. " +
                "YouTube Music is the music source: it plays music from YouTube Music's " +
                "own servers through the same unofficial internal API the YouTube Music " +
                "web app uses. Everything else is OffLeash's own \u2014 your playlists, " +
                "your liked songs, your library and history live only on this device. " +
                "The app hosts nothing, stores nothing on any server, and sells nothing.",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(16.dp))
        Spacer(Modifier.height(16.dp))
        Text(
            text = "If you have YouTube Premium, keep it \u2014 Premium pays the " +
                "artists and this app is a different way in, not a replacement " +
                "for supporting them.",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(16.dp))
        // The license notice, with a toggle for the full text.
        Text(
            text = "License: OffLeash Music is free software under the GNU General " +
                "Public License, version 3. You may use, study, share and change it " +
                "under the terms of that license.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Flipping the flag recomposes the button label, the full-text block below and the
        // remembered licenseText together.
        TextButton(onClick = { showLicense = !showLicense }) {
            Text(if (showLicense) "Hide the full license" else "Read the full license")
        }
        // This checks the same flag that keys the remember block, so licenseText has already been
        // loaded whenever this branch is composed.
        if (showLicense) {
            // Monospace keeps the spacing of the plain-text resource as written. fillMaxWidth lets
            // the text span the whole padded width instead of shrinking to a centred block.
            Text(
                text = licenseText,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(16.dp))
        }
        // Third-party attributions.
        Text(
            text = "Built with",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        // Each pair destructures into name and license and is rendered as "name — license", for
        // example "OkHttp — Apache License 2.0". The rows follow the list's order.
        THIRD_PARTY_CREDITS.forEach { (name, license) ->
            Text(
                text = "$name — $license",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(Modifier.height(8.dp))
        // This is only a pointer in text; nothing on the screen opens or reads that file.
        Text(
            text = "The full dependency ledger, with exact versions, lives in docs/LICENSES.md in the source repository.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))
        // The closing paragraph uses onSurfaceVariant and bodyMedium, matching the license notice
        // rather than the description paragraphs above.
        Text(
            text = "Built in the spirit of the open YouTube Music client category — " +
                "thanks to the projects that proved a clean, honest client is possible. " +
                "OffLeash is an independent, clean-room implementation: all code here is our own.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
