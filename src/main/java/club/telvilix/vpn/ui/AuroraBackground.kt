/*
 * Draws a full-screen Compose background: either a dark sky of twinkling stars or a pale day sky
 * with soft glows and rising particles. AuroraBackground reads appearance from
 * AuroraBackgroundRuntime.state and picks the night scene when the trimmed, lowercased theme is
 * "night". It animates only when enabled is true and the runtime reports active.
 * rememberAuroraPhases drives two looping values: twinkle feeds drawNight and phase feeds drawDay.
 * Both scenes paint their glow spots through drawEllipseGlow.
 */
package club.telvilix.vpn.ui

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import kotlin.math.sin

@Composable
fun AuroraBackground(
    theme: String,
    style: String = "home",
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    val appearance by AuroraBackgroundRuntime.state.collectAsState()
    // Any other theme value, including a blank one, gives the day scene.
    val useNight = remember(theme, style) { theme.trim().lowercase() == "night" }
    val animate = enabled && appearance.active
    // When animation is off both values are 0, so the scene shows as a still frame.
    val (twinkle, phase) = rememberAuroraPhases(animate)
    // Slight blur over the animated day scene; rebuilt whenever the runtime cache epoch changes
    val blurModifier = remember(animate, useNight, appearance.cacheEpoch) {
        // RenderEffect needs API 31 (S), so older devices and the night scene get no blur.
        if (animate && !useNight && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Modifier.graphicsLayer {
                compositingStrategy = CompositingStrategy.Offscreen
                renderEffect = RenderEffect.createBlurEffect(2.0f, 2.0f, Shader.TileMode.CLAMP).asComposeRenderEffect()
            }
        } else Modifier
    }

    Box(modifier.fillMaxSize().then(blurModifier)) {
        Canvas(Modifier.fillMaxSize()) {
            if (useNight) drawNight(twinkle) else drawDay(phase)
        }
    }
}

@Composable
private fun rememberAuroraPhases(enabled: Boolean): Pair<Float, Float> {
    // Returning before the transition is created means no per-frame animation runs while disabled.
    if (!enabled) return 0f to 0f
    val transition = rememberInfiniteTransition(label = "aurora-bg")
    // One full sine period (2π) per cycle
    val twinkle by transition.animateFloat(
        0f, 6.2831855f,
        infiniteRepeatable(tween(9_000, easing = LinearEasing), RepeatMode.Restart),
        label = "twinkle"
    )
    // phase runs from 0 to 1 over 24 s, so drawDay's phase * 24 equals the seconds elapsed in the
    // loop.
    val phase by transition.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(24_000, easing = LinearEasing), RepeatMode.Restart),
        label = "particle-phase"
    )
    return twinkle to phase
}

private fun DrawScope.drawDay(phase: Float) {
    val w = size.width
    val h = size.height
    drawRect(Brush.verticalGradient(
        0.00f to Color(0xFFE7F2FB),
        0.45f to Color(0xFFC9E8F8),
        1.00f to Color(0xFF85D2F7)
    ))
    drawEllipseGlow(Offset(w * 0.84f, h * 0.10f), w * 0.74f, h * 0.26f, Color(0xFFD9F99D).copy(alpha = 0.62f))
    drawEllipseGlow(Offset(w * 0.20f, h * 0.10f), w.toFloat(), h * 0.60f, Color(0xFFE0F2FE))
    drawEllipseGlow(Offset(w * 0.85f, h * 0.25f), w * 1.10f, h * 0.66f, Color(0xFFBAE6FD))
    drawEllipseGlow(Offset(w * 0.50f, h * 0.85f), w * 1.20f, h * 0.72f, Color(0xFF7DD3FC))
    drawEllipseGlow(Offset(w * 0.15f, h * 0.80f), w * 1.10f, h * 0.66f, Color(0xFFBAE6FD))
    // Particles drifting slowly upwards and fading as they rise
    repeat(14) { i ->
        val x = ((i * 23 + 7) % 100) / 100f
        val yBase = ((i * 41 + 13) % 100) / 100f
        val s = 1f + (i % 3) * 0.5f
        val d = 12f + (i % 7) * 2f
        // d is the seconds one particle takes to rise, and i * 0.09 staggers the particles. For i
        // = 0, d = 12, so t completes two cycles per 24 s loop; for i = 6, d = 24, so it completes
        // one.
        val t = ((i * 0.09f + phase * 24f / d) % 1f)
        // Alpha falls from 0.70 at t = 0 towards 0.45 as t nears 1, while the particle climbs up
        // to 1.8% of the height.
        val alpha = 0.45f + 0.25f * (1f - t)
        val center = Offset(x * w, yBase * h + (-h * 0.018f * t))
        // The faint halo is three times the core radius, drawn under the core.
        drawCircle(Color.White.copy(alpha = 0.45f * alpha), s * 3.0f, center)
        drawCircle(Color.White.copy(alpha = alpha), s, center)
    }
}

private fun DrawScope.drawNight(twinkle: Float) {
    val w = size.width
    val h = size.height
    drawRect(Color.Black)
    drawRect(Brush.radialGradient(
        0.00f to Color(0xFF0B1228),
        0.58f to Color(0xFF060C18),
        1.00f to Color(0xFF02050D),
        center = Offset(w * 0.5f, h * 0.15f),
        radius = maxOf(w, h) * 0.95f
    ))
    drawEllipseGlow(Offset(w * 0.92f, h * 0.08f), w * 0.52f, h * 0.18f, Color(0xFF7DD3FC).copy(alpha = 0.10f))
    drawEllipseGlow(Offset(w * 0.18f, h * 0.72f), w * 0.92f, h * 0.46f, Color(0xFF38BDF8).copy(alpha = 0.18f))
    drawEllipseGlow(Offset(w * 0.72f, h * 0.34f), w * 0.56f, h * 0.22f, Color(0xFF22D3EE).copy(alpha = 0.08f))
    // Twinkling stars; every ninth star gets a soft halo
    repeat(156) { i ->
        val x = ((i * 31 + 11) % 100) / 100f
        val y = ((i * 53 + 7) % 100) / 100f
        // The i % 17 check runs first, so i = 85, a multiple of both 17 and 5, gets 1.9.
        val radius = if (i % 17 == 0) 1.9f else if (i % 5 == 0) 1.35f else 0.95f
        val color = when {
            i % 19 == 0 -> Color(0xFFCFFAFE)
            i % 7 == 0 -> Color(0xFFE0F2FE)
            else -> Color.White
        }
        // The sine term maps to 0..1, so the second factor spans 0.34..0.68 and the raw product
        // spans about 0.075..0.286. Only the 0.1 floor can take effect. For i = 0 and twinkle = 0:
        // 0.22 * 0.51 ≈ 0.112. The i * 0.37 offset keeps the stars out of step.
        val alpha = ((0.22f + (i % 5) * 0.05f) * (0.34f + ((sin(twinkle + i * 0.37f) + 1f) * 0.5f) * 0.34f))
            .coerceIn(0.1f, 0.62f)
        val center = Offset(x * w, y * h)
        // Screen blending can only lighten, so stars brighten the gradient without darkening it.
        if (i % 9 == 0) drawCircle(Color.White.copy(alpha = alpha * 0.22f), radius * 2.6f, center, blendMode = BlendMode.Screen)
        drawCircle(color.copy(alpha = alpha), radius, center, blendMode = BlendMode.Screen)
    }
}

// Radial glow circle stretched into an ellipse of the given width and height
private fun DrawScope.drawEllipseGlow(center: Offset, width: Float, height: Float, color: Color) {
    // The radius is half the shorter side, so one scale factor is 1 and the other stretches. For
    // example, 100 × 40 gives radius 20, sx = 2.5 and sy = 1.
    val radius = minOf(width, height) * 0.5f
    val sx = width / (2f * radius)
    val sy = height / (2f * radius)
    // Translating before scaling about the origin places the circle drawn at Offset.Zero on center
    // and stretches it around that point.
    withTransform({
        translate(center.x, center.y)
        scale(sx, sy, pivot = Offset.Zero)
    }) {
        // Opacity drops to 35% of the color's alpha at 72% of the radius, then fades to
        // transparent at the rim.
        drawCircle(Brush.radialGradient(
            0f to color,
            0.72f to color.copy(alpha = color.alpha * 0.35f),
            1f to Color.Transparent,
            center = Offset.Zero,
            radius = radius
        ), radius, Offset.Zero)
    }
}
