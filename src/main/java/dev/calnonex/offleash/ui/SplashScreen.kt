/*
 * A full-screen Compose splash that draws a radial glow, a logo and a two-line wordmark, and
 * passes every tap on the screen to the caller's onSkip without dismissing itself. A coroutine
 * started once rewrites a single offset state every tick, and the logo with its two tinted ghosts
 * reads that state, so each write recomposes the logo group. When the system animator duration
 * scale is zero the coroutine is never started, the offset stays zero and only the still logo is
 * drawn.
 */
package dev.calnonex.offleash.ui

import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.calnonex.offleash.R
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Delay between glitch rolls; with the 0.2 hit chance below, a burst appears on about one tick in
 * five, roughly every 450 ms on average, and each burst lasts one tick unless the next roll also
 * hits.
 */
private const val GLITCH_TICK_MS = 90L
/**
 * Shared by all three logo images so the ghosts cover the real logo exactly when they are not
 * shifted.
 */
private val LOGO_SIZE = 196.dp
private val LIGHTNING = Color(0xFFF2C230) // bright gold

/**
 * Animated brand splash: the logo glitches with chromatic-aberration bursts above the
 * OFFLEASH CALNONEX wordmark. Tap anywhere to skip. Respects the
 * "remove animations" accessibility setting.
 */
@Composable
fun SplashScreen(onSkip: () -> Unit) {
    val context = LocalContext.current
    // Read once and remembered, so changing the setting while the splash is showing has no effect
    // here; the 1f default means a missing value counts as animations on.
    val reduceMotion = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f
        ) == 0f
    }

    // Glitch displacement, driven by a timer; the two color ghosts move opposite ways
    // for the RGB split.
    var glitch by remember { mutableStateOf(Offset.Zero) }
    // Because reduceMotion is remembered, this branch never flips, so the effect is either started
    // once or never composed.
    if (!reduceMotion) {
        // Keyed on Unit, the loop runs for as long as the splash stays composed; leaving
        // composition cancels it while it is suspended in delay.
        LaunchedEffect(Unit) {
            // A fixed seed makes the glitch sequence the same every time the splash is shown.
            val rng = Random(27)
            while (true) {
                delay(GLITCH_TICK_MS)
                // The upper bounds of nextInt are exclusive, so x falls in -6..6 and y in -2..2; a
                // hit that draws 0 for both yields Offset.Zero and shows nothing.
                glitch = if (rng.nextFloat() < 0.2f) {
                    Offset(rng.nextInt(-6, 7).toFloat(), rng.nextInt(-2, 3).toFloat())
                } else {
                    Offset.Zero
                }
            }
        }
    }

    val neon = MaterialTheme.colorScheme.primary
    // Remembered so the same source survives recomposition; together with indication = null, taps
    // produce no ripple.
    val noRipple = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .clickable(
                interactionSource = noRipple,
                indication = null,
                onClickLabel = "Skip the splash",
                onClick = onSkip
            ),
        contentAlignment = Alignment.Center
    ) {
        // Soft radial glow in the primary color behind the logo.
        Box(
            Modifier
                .size(380.dp)
                .background(
                    brush = Brush.radialGradient(
                        listOf(
                            neon.copy(alpha = 0.15f),
                            neon.copy(alpha = 0.04f),
                            Color.Transparent
                        )
                    )
                )
        )

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // --- Logo with chromatic-aberration glitch ---
            Box(contentAlignment = Alignment.Center) {
                // Ghosts only use x, doubled and mirrored: for glitch (3, 1) the real logo moves
                // to (+3, +1) dp, the primary ghost to +6 dp and the gold ghost to -6 dp. They are
                // declared first so the real logo draws over them.
                if (glitch != Offset.Zero) {
                    // Ghost copies in the primary and lightning colors peel apart when the glitch hits.
                    Image(
                        painter = painterResource(R.drawable.calnonex_logo_alpha),
                        contentDescription = null,
                        modifier = Modifier
                            .size(LOGO_SIZE)
                            .offset(x = (glitch.x * 2).dp, y = 0.dp),
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(neon, BlendMode.SrcIn),
                        alpha = 0.45f
                    )
                    // Mirror of the first ghost, shifted by the same amount in the opposite
                    // direction to complete the split.
                    Image(
                        painter = painterResource(R.drawable.calnonex_logo_alpha),
                        contentDescription = null,
                        modifier = Modifier
                            .size(LOGO_SIZE)
                            .offset(x = (-glitch.x * 2).dp, y = 0.dp),
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(LIGHTNING, BlendMode.SrcIn),
                        alpha = 0.45f
                    )
                }
                // The real logo.
                Image(
                    painter = painterResource(R.drawable.calnonex_logo_alpha),
                    contentDescription = "Calnonex logo",
                    modifier = Modifier
                        .size(LOGO_SIZE)
                        .offset(x = glitch.x.dp, y = glitch.y.dp),
                    contentScale = ContentScale.Fit
                )
            }

            Spacer(Modifier.height(24.dp))

            // Wordmark beneath the logo.
            Text(
                text = "OFFLEASH",
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
                letterSpacing = 5.sp,
                color = MaterialTheme.colorScheme.onBackground
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "CALNONEX",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 7.sp,
                color = neon
            )
        }
    }
}
