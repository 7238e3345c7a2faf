/*
 * Renders a warning card only while the system still applies battery optimization to the app, and
 * gives the user a button into the system settings to exempt it. The check is a plain call on each
 * composition rather than observed state. So after the user changes the setting, the card goes
 * away only on a later recomposition.
 */
package dev.calnonex.offleash.ui.components

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.playback.isIgnoringBatteryOptimizations

/**
 * A note shown while battery optimization restricts the app, which can stop playback in the
 * background; its button opens the system's battery-optimization list. Shows nothing once the app
 * is unrestricted.
 */
@Composable
fun BatteryRestrictionCard() {
    val context = LocalContext.current
    // Returning early from a composable emits no UI at all, so an exempted app leaves no empty
    // card or spacing behind.
    if (isIgnoringBatteryOptimizations(context)) return
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "Battery optimization is on for OffLeash, so Android may stop playback " +
                    "while the screen is off. Set OffLeash to \"Don't optimize\" to keep it playing.",
                style = MaterialTheme.typography.bodyMedium,
            )
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when LocalContext is not an
            // Activity context.
            TextButton(onClick = {
                context.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }) { Text("Battery settings") }
        }
    }
}
