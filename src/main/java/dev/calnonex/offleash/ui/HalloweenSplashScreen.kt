/*
 * Renders a full-screen Halloween splash: a drawn night sky with a moon and bats sits behind the
 * logo, the wordmark and a per-letter greeting, and any tap goes to the caller. One ambient phase
 * float drives the star twinkle, moon glow, bat drift, wing flap and logo sway, each through a
 * sine of it. A coroutine advances that float on every tick. A separate 0-to-1 animation drives
 * the greeting, and AnimatedGreeting splits it into staggered per-letter progress. When the system
 * animator scale is zero, neither coroutine starts, so the scene is drawn at phase 0 with the
 * greeting already at full progress.
 */
package dev.calnonex.offleash.ui

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.calnonex.offleash.R
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Used by both logo layers, so the tinted silhouette lines up with the logo drawn over it.
 */
private val LOGO_SIZE = 296.dp

// Pirata One, used for the OFFLEASH wordmark and the Halloween greeting.
private val SpookyDisplay = FontFamily(Font(R.font.pirata_one_regular, FontWeight.Normal))

/**
 * AnimatedGreeting's stagger fits this 15-character length, so the last letter finishes exactly at
 * progress 1. A 16th character would start at 0.675 and reach only about 0.88 by the end.
 */
private const val GREETING = "Happy Halloween"

// Backdrop, moon, bat and accent palette.
private val NIGHT_SKY = Color(0xFF030409)
private val MOON_PALE = Color(0xFFF4EDDA)
private val MOON_CORE = Color(0xFFFBF6E3)
private val MOON_FACE = Color(0xFFEFE3C2)
private val MOON_EDGE = Color(0xFFD8C9A3)
private val MOON_CRATER = Color(0xFFC9B992)
private val STARLIGHT = Color(0xFFDDE6F5)
private val BAT_BLACK = Color(0xFF0A0C12)
private val EMBER = Color(0xFFE8973C)

/**
 * Indexes the three arrays below, so each array must hold at least this many entries.
 */
private const val BAT_COUNT = 6
/**
 * Anchors are fractions of the moon's bounding box. drawMoonScene maps 0..1 onto most of the
 * moon's diameter, so 0.5 is the moon centre.
 */
private val BAT_ANCHOR_X = floatArrayOf(0.30f, 0.62f, 0.74f, 0.44f, 0.82f, 0.55f)
private val BAT_ANCHOR_Y = floatArrayOf(0.24f, 0.16f, 0.30f, 0.40f, 0.44f, 0.55f)
/**
 * Wingspans in px for a 900 px wide canvas; drawMoonScene scales them by width / 900.
 */
private val BAT_SPAN = floatArrayOf(42f, 30f, 48f, 26f, 34f, 22f)
/**
 * Each tick also adds this value, as seconds, to phase, so phase roughly tracks elapsed seconds.
 */
private const val AMBIENT_TICK_MS = 50L

/**
 * Halloween splash: a starry night sky with a full moon and bats drifting across it,
 * the logo and wordmark, and a greeting that settles in letter by letter.
 *
 * Reduced Motion shows the finished scene statically. A tap anywhere calls [onSkip].
 */
@Composable
fun HalloweenSplashScreen(onSkip: () -> Unit) {
    val context = LocalContext.current
    // Read once through remember, so a change to the setting while the splash is showing applies
    // only to a new composition.
    val reducedMotion =
        remember {
            // The default of 1 treats a missing setting as animations on. Only a scale of exactly
            // 0 selects the static scene.
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }

    // Ambient phase: starlight twinkle, bat flight, a slow breath of moonlight. Wraps
    // before float precision drifts on very long holds.
    val phase = remember { mutableFloatStateOf(0f) }
    // The loop runs until the composable leaves composition, which cancels the LaunchedEffect
    // coroutine.
    if (!reducedMotion) {
        LaunchedEffect(Unit) {
            while (true) {
                delay(AMBIENT_TICK_MS)
                // Adds 0.05 per tick. After about 144,000 ticks, roughly two hours, the value
                // passes 7200 and restarts at 0.
                phase.floatValue = (phase.floatValue + AMBIENT_TICK_MS / 1000f).let {
                    if (it > 7200f) 0f else it
                }
            }
        }
    }

    // The greeting reveal, after a short opening delay; already at rest when reduced
    // motion is on.
    val greeting = remember { Animatable(if (reducedMotion) 1f else 0f) }
    // Skipping the animation leaves the Animatable at its start value of 1.
    if (!reducedMotion) {
        LaunchedEffect(Unit) {
            // The full run is a 350 ms delay plus 1700 ms, so the last letter settles about 2.05 s
            // after the splash appears.
            greeting.animateTo(1f, tween(durationMillis = 1700, delayMillis = 350, easing = FastOutSlowInEasing))
        }
    }

    // Built once per composition, so recomposition does not reshuffle the star field.
    val stars = remember { buildStars() }
    val offleash = MaterialTheme.colorScheme.primary

    // indication = null removes the press ripple, and onClickLabel describes the tap action to
    // accessibility services.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(NIGHT_SKY)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = "Skip the splash",
            ) { onSkip() },
        contentAlignment = Alignment.TopCenter,
    ) {
        // Moon + bats + stars drawn behind the copy.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Because phase is read inside the draw lambda, each tick redraws the canvas without
            // recomposing the text.
            drawMoonScene(stars, phase.floatValue)
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(modifier = Modifier.height(58.dp))

            // The two images stack in declaration order, so the faint silhouette sits under the
            // coloured logo.
            Box(contentAlignment = Alignment.TopCenter) {
                // Soft pale silhouette just behind the logo.
                Image(
                    painter = painterResource(R.drawable.calnonex_logo_alpha),
                    contentDescription = null,
                    modifier = Modifier
                        .size(LOGO_SIZE)
                        .offset(y = (-5).dp),
                    contentScale = ContentScale.Fit,
                    alpha = 0.2f,
                    colorFilter = ColorFilter.tint(MOON_PALE, BlendMode.SrcIn),
                )
                Image(
                    painter = painterResource(R.drawable.calnonex_logo_alpha),
                    contentDescription = "Calnonex logo",
                    modifier = Modifier
                        .size(LOGO_SIZE)
                        .graphicsLayer {
                            // Sways between -6.4 and -3.6 degrees around a -5 degree tilt, and the
                            // sine repeats every 2π / 0.45, about 14 phase units. Under reduced
                            // motion it stays at exactly -5.
                            rotationZ = -5f + (sin(phase.floatValue * 0.45f) * 1.4f)
                        },
                    contentScale = ContentScale.Fit,
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            Text(
                text = "OFFLEASH",
                color = MOON_PALE,
                style = TextStyle(
                    fontSize = 54.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = SpookyDisplay,
                    letterSpacing = 2.sp,
                    shadow = Shadow(
                        color = EMBER.copy(alpha = 0.35f),
                        blurRadius = 14f,
                    ),
                ),
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "CALNONEX",
                style = MaterialTheme.typography.labelLarge,
                color = offleash,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 7.sp,
            )

            Spacer(modifier = Modifier.height(16.dp))

            // greeting.value is read during composition, so the column recomposes on every
            // animation frame until the reveal ends.
            AnimatedGreeting(progress = greeting.value)
        }
    }
}

/** "Happy Halloween", letter by letter — each letter rises and fades in with an ember glow. */
@Composable
private fun AnimatedGreeting(progress: Float) {
    // Each letter rises and fades in, its ember glow brightest mid-reveal.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Spaces keep their index, so later letters start as if a letter stood in that slot.
        GREETING.forEachIndexed { index, char ->
            if (char == ' ') {
                Spacer(modifier = Modifier.width(11.dp))
            } else {
                // Starts are spaced 0.045 apart. The last letter, at index 14, starts at 0.63 and
                // ends exactly at progress 1 with the 0.37 window, while 'H' at index 0 is done by
                // 0.37.
                val start = index * 0.045f
                val duration = 0.37f
                // The clamp keeps letters invisible before their start and at full strength once
                // finished. For example, index 6 at progress 0.5 gives (0.5 - 0.27) / 0.37 ≈ 0.62.
                val letterProgress = ((progress - start) / duration).coerceIn(0f, 1f)
                // Blur follows p(1 - p), so it is 3 px at both ends and peaks at 8.5 px when
                // letterProgress is 0.5. The letter also starts 12 dp low and rises to rest.
                Text(
                    text = char.toString(),
                    color = EMBER.copy(alpha = letterProgress),
                    style = TextStyle(
                        fontSize = 31.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = SpookyDisplay,
                        shadow = Shadow(
                            color = EMBER.copy(alpha = letterProgress * 0.85f),
                            blurRadius = 3f + 22f * letterProgress * (1f - letterProgress),
                        ),
                    ),
                    modifier = Modifier.offset(y = ((1f - letterProgress) * 12f).dp),
                )
            }
        }
    }
}

/** One star of the sky: [x] and [y] are fractions of the canvas, [twinkle] its phase offset. */
private class StarSpec(val x: Float, val y: Float, val radius: Float, val twinkle: Float)

private fun buildStars(): List<StarSpec> {
    // The fixed seed yields the same 70 stars on every call.
    val random = Random(1031)
    // Scattered over the upper part of the sky; the fixed seed keeps the field stable.
    return List(70) {
        // x spans the full width and y the top 62% of the height. Radius runs from 0.8 to 2.3 px,
        // and twinkle is a phase offset of up to one full sine cycle, so the stars do not pulse
        // together.
        StarSpec(
            x = random.nextFloat(),
            y = random.nextFloat() * 0.62f,
            radius = 0.8f + random.nextFloat() * 1.5f,
            twinkle = random.nextFloat() * 6.28f,
        )
    }
}

private fun DrawScope.drawMoonScene(stars: List<StarSpec>, phase: Float) {
    // Starlight.
    stars.forEach { star ->
        val twinkle = 0.5f + 0.5f * sin(phase * 0.9f + star.twinkle)
        // twinkle runs from 0 to 1, so star alpha swings between 0.25 and 0.70.
        drawCircle(
            color = STARLIGHT.copy(alpha = 0.25f + 0.45f * twinkle),
            radius = star.radius,
            center = Offset(size.width * star.x, size.height * star.y),
        )
    }

    // Placement and size both scale with the canvas. For example, a 400 px wide canvas gives a 166
    // px radius, which depends on width only.
    val moonCenter = Offset(size.width * 0.5f, size.height * 0.335f)
    val moonRadius = size.width * 0.415f

    // Cool moonlight glow behind the disc.
    val glowBreath = 0.07f + 0.05f * (0.5f + 0.5f * sin(phase * 0.6f))
    // glowBreath ranges from 0.07 to 0.12. This outer ring at 1.5 radii uses 60% of it (0.042 to
    // 0.072), and the inner ring uses the full value, so the halo fades outward. Both rings are
    // drawn before the disc, which covers their centres.
    drawCircle(
        color = MOON_PALE.copy(alpha = glowBreath * 0.6f),
        center = moonCenter,
        radius = moonRadius * 1.5f,
    )
    drawCircle(
        color = MOON_PALE.copy(alpha = glowBreath),
        center = moonCenter,
        radius = moonRadius * 1.22f,
    )

    // The moon disc.
    drawCircle(
        brush = Brush.radialGradient(
            colors = listOf(MOON_CORE, MOON_FACE, MOON_EDGE),
            center = moonCenter,
            radius = moonRadius,
        ),
        center = moonCenter,
        radius = moonRadius,
    )
    // A few lazy craters so it reads as a moon, not an eclipse.
    drawCircle(MOON_CRATER.copy(alpha = 0.3f), moonRadius * 0.14f, moonCenter + Offset(-moonRadius * 0.36f, -moonRadius * 0.20f))
    drawCircle(MOON_CRATER.copy(alpha = 0.24f), moonRadius * 0.09f, moonCenter + Offset(moonRadius * 0.30f, moonRadius * 0.28f))
    drawCircle(MOON_CRATER.copy(alpha = 0.20f), moonRadius * 0.07f, moonCenter + Offset(moonRadius * 0.12f, -moonRadius * 0.44f))
    drawCircle(MOON_CRATER.copy(alpha = 0.18f), moonRadius * 0.05f, moonCenter + Offset(-moonRadius * 0.08f, moonRadius * 0.42f))

    // Bats drift across the moon.
    val batScale = size.width / 900f
    // Each bat gets sine offsets from its index, so the six do not drift or flap in step. Drift is
    // a fixed ±12 px horizontally and ±7 px vertically and does not scale with the canvas width.
    repeat(BAT_COUNT) { index ->
        val driftX = sin(phase * 0.3f + index * 1.93f) * 12f
        val driftY = cos(phase * 0.42f + index * 2.39f) * 7f
        // (anchor - 0.5) * 2 * 0.94 maps 0..1 onto -0.94..0.94 radii from the moon centre. For
        // example, the first bat's x anchor of 0.30 lands 0.376 radii left of centre.
        val center = moonCenter + Offset(
            (BAT_ANCHOR_X[index] - 0.5f) * 2f * moonRadius * 0.94f + driftX,
            (BAT_ANCHOR_Y[index] - 0.5f) * 2f * moonRadius * 0.94f + driftY,
        )
        // Flap amplitude is 30% of the scaled span. Positive values lift the wing tips, and
        // negative values drop them.
        val flap = sin(phase * 3.1f + index * 2.07f) * BAT_SPAN[index] * batScale * 0.30f
        drawBat(center, BAT_SPAN[index] * batScale, flap, BAT_BLACK)
    }
}

/** A small bat silhouette; [flap] lifts the wing tips by that many px. */
private fun DrawScope.drawBat(center: Offset, span: Float, flap: Float, color: Color) {
    // The outline runs from the left tip along the lower wing edge to the body, over a small body
    // bump, out to the right tip, then back across the top in one curve.
    val outline = Path()
    val half = span * 0.5f
    // Screen y grows downward, so subtracting flap raises both tips. The top arc's control point
    // moves by only 35% of flap, so the wings bend as they beat.
    val tipY = center.y - span * 0.14f - flap
    outline.moveTo(center.x - half, tipY)
    outline.quadraticBezierTo(center.x - span * 0.30f, center.y + span * 0.12f, center.x - span * 0.07f, center.y - span * 0.02f)
    outline.quadraticBezierTo(center.x, center.y + span * 0.16f, center.x + span * 0.07f, center.y - span * 0.02f)
    outline.quadraticBezierTo(center.x + span * 0.30f, center.y + span * 0.12f, center.x + half, tipY)
    // The final curve bows above the body, with its control point 0.34 span above centre, and
    // returns to the left tip so the filled shape has a solid upper wing edge.
    outline.quadraticBezierTo(center.x, center.y - span * 0.34f - flap * 0.35f, center.x - half, tipY)
    outline.close()
    drawPath(outline, color)
}
