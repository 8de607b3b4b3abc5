package club.telvilix.vpn.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.R
import kotlin.math.sin

private val ShieldOrbitron: FontFamily = AppOrbitronFamily
private val ShieldExo2: FontFamily = AppExo2Family

/** Animated shield emblem with its fill sweep, breathing glow and status labels. */
@Composable
fun AegisCore(trusted: Boolean) {
    val lang = LocalAppLanguage.current
    val accent = ShieldTheme.accentLight
    val density = LocalDensity.current
    // Fill progress 0..1 over the 1500 ms morph.
    val fill by animateFloatAsState(
        targetValue = if (trusted) 1f else 0f,
        animationSpec = tween(
            durationMillis = 1500,
            easing = FastOutSlowInEasing,
        ),
        label = "aegis-fill",
    )
    // Stays true from the moment protection turns on until the fill has almost reached 1.
    // Comparing against 0.999 rather than 1 lets the locking-only glow and the 1.12 halo scale end
    // even if the eased value stops a hair short. It is always false while untrusted, so fading
    // out never shows the locking glow.
    val locking = trusted && fill < 0.999f
    // The bands use this to run from the bottom (fill 0) to the top (fill 1). With h = 120 and
    // fill 0.25, remaining is 0.75 and the seam sits at y = 90.
    val remaining = 1f - fill
    // Gentle breathing pulse for the protected emblem.
    val emblemBreath = rememberInfiniteTransition(label = "aegis-breathe")
    val breathT by emblemBreath.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(3600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "aegis-breathe-t",
    )
    // The emblem scale breathes between 0.97 and 1.02 over one 3600 ms half-cycle.
    val breathScale = 0.97f + 0.05f * breathT
    // Brightness breathes between 0.85 and 1.0, so the breathing never fully dims the emblem.
    val breathDim = 0.85f + 0.15f * breathT
    val labelColor by animateColorAsState(
        targetValue = if (trusted) ShieldTheme.text else ShieldTheme.textMuted,
        animationSpec = tween(400),
        label = "aegis-label",
    )
    // Halo intensity rises while the shield is being filled.
    val groundAlpha = if (locking) 0.42f else if (trusted) 0.3f else 0.07f
    // The halo's alpha is blackOp × tealOp. Trusted, it breathes between 0.85 and 1. Untrusted, it
    // is fixed at 0.55 on top of the low 0.07 ground alpha.
    val blackOp = if (trusted) 1f else 0.55f
    val tealOp = if (trusted) breathDim else 1f
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Frame wider and taller than the shield so the glow is not clipped.
        Box(
            modifier = Modifier.size(200.dp, 138.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Breathing halo behind the shield.
            Box(
                modifier =
                    Modifier
                        .size(150.dp)
                        .scale(if (locking) 1.12f else if (trusted) breathScale else 1f)
                        .alpha(blackOp * tealOp)
                        .background(
                            Brush.radialGradient(
                                colors = listOf(accent.copy(alpha = groundAlpha), Color.Transparent),
                                radius = with(density) { 75.dp.toPx() } * (if (locking) 1.12f else 1f),
                            ),
                            CircleShape,
                        ),
            )

            // The 122 dp shield sits inside the 150 dp halo, which sits inside the 200 × 138 dp
            // frame. This leaves room for the 1.12 scale-ups.
            Box(modifier = Modifier.size(122.dp), contentAlignment = Alignment.Center) {
                // Blurred, tinted backlight of the colour logo that grows with the fill.
                if (fill > 0.001f) {
                    // Alpha follows the fill (up to 0.8) and is skipped below 0.001, where nothing
                    // would be visible through the blur.
                    Image(
                        painter = painterResource(R.drawable.pg_shield_color),
                        contentDescription = null,
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .blur(7.dp)
                                .alpha(fill * 0.8f * (if (trusted) breathDim else 1f))
                                .scale(if (trusted) breathScale else 1f),
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(accent.copy(alpha = 0.35f), BlendMode.Plus),
                    )
                }

                // Faint outlined shield underneath.
                Image(
                    painter = painterResource(R.drawable.pg_shield_mono),
                    contentDescription = null,
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .alpha(0.5f),
                    contentScale = ContentScale.Fit,
                )

                // Colour logo, revealed diagonally as the fill progresses.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .alpha(fill)
                            .drawWithContent { clipDiagonalReveal(fill) { drawContent() } },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The diagonal clip and alpha on the parent box, both driven by fill, are what
                    // reveal this full-size logo.
                    Image(
                        painter = painterResource(R.drawable.pg_shield_color),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }

                // The bands only exist while trusted, so they vanish at once on switching off
                // while the colour fill fades out over 1500 ms.
                if (trusted) {
                    // Light bands travelling over the shield, masked to its silhouette (DstIn).
                    val mark = ImageBitmap.imageResource(R.drawable.pg_shield_color)
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                                .drawWithContent {
                                    val w = size.width
                                    val h = size.height
                                    // Wide soft band.
                                    val eTop = (remaining - 0.2f) * h
                                    val bloomH = h * 0.55f
                                    drawRect(
                                        brush =
                                            Brush.verticalGradient(
                                                colors =
                                                    listOf(
                                                        Color.Transparent,
                                                        Color(0xFF7DE7FF).copy(alpha = 0.4f),
                                                        Color.Transparent,
                                                    ),
                                                startY = eTop,
                                                endY = eTop + bloomH,
                                            ),
                                        topLeft = Offset(0f, eTop),
                                        size = Size(w, bloomH),
                                    )
                                    // Narrow bright seam.
                                    val seamY = remaining * h
                                    // The seam band is 16 % of the height, centred on seamY. At h
                                    // = 100 that is 8 px either side.
                                    val bloomW = 0.16f * h
                                    drawRect(
                                        brush =
                                            Brush.verticalGradient(
                                                colors =
                                                    listOf(
                                                        Color(0xFF7DE7FF).copy(alpha = 0f),
                                                        Color(0xFF7DE7FF).copy(alpha = 0.6f),
                                                        Color.White,
                                                        Color(0xFF7DE7FF).copy(alpha = 0.6f),
                                                        Color(0xFF7DE7FF).copy(alpha = 0f),
                                                    ),
                                                startY = seamY - bloomW / 2f,
                                                endY = seamY + bloomW / 2f,
                                            ),
                                        topLeft = Offset(0f, seamY - bloomW / 2f),
                                        size = Size(w, bloomW),
                                    )
                                    // Drawing the logo with DstIn after the bands keeps the bands
                                    // only where the logo is opaque. This works only because of
                                    // the offscreen layer set above. Without it, DstIn would also
                                    // cut into the shield images already drawn beneath this box.
                                    // The mask is stretched to the whole box while the visible
                                    // logo is Fit-scaled, so they line up only while the
                                    // drawable's aspect matches this square box.
                                    drawImage(
                                        image = mark,
                                        dstOffset = IntOffset.Zero,
                                        dstSize = IntSize(w.toInt(), h.toInt()),
                                        blendMode = BlendMode.DstIn,
                                    )
                                    // Children are drawn after the mask, so they are never clipped
                                    // to the silhouette.
                                    drawContent()
                                },
                        contentAlignment = Alignment.TopStart,
                    ) {}
                }

                // Glow that rises and fades while the fill runs.
                if (locking) {
                    // The crest is 0 at both ends of the fill and peaks mid-way. At fill 0.5 it is
                    // 0.85, and at fill 0.25 it is about 0.60. The clamp keeps alpha within
                    // 0..0.85.
                    val crest = (sin(fill * Math.PI).toFloat() * 0.85f).coerceIn(0f, 0.85f)
                    Box(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .scale(1.12f)
                                .alpha(crest)
                                .background(
                                    Brush.radialGradient(
                                        colors =
                                            listOf(
                                                Color(0xFFA0F0FF).copy(alpha = 0.6f),
                                                Color.Transparent,
                                            ),
                                    ),
                                    CircleShape,
                                ),
                    )
                }
            }
        }

        Spacer(Modifier.height(2.dp))

        Text(
            text =
                if (trusted) {
                    pick(lang, "PROTECTED", "ЗАЩИЩЁН", "已保护")
                } else {
                    pick(lang, "UNPROTECTED", "БЕЗ ЗАЩИТЫ", "未保护")
                },
            color = labelColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = ShieldOrbitron,
            letterSpacing = 1.8.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(5.dp))
        Text(
            text =
                when {
                    trusted ->
                        pick(
                            lang,
                            "Malicious sites & addresses blocked",
                            "Блокирует вредоносные сайты и адреса",
                            "拦截恶意网站和地址",
                        )
                    else ->
                        pick(
                            lang,
                            "Wallet not protected",
                            "Кошелёк не защищён",
                            "钱包未受保护",
                        )
                },
            color = if (trusted) ShieldTheme.ok else ShieldTheme.textMuted,
            fontSize = 11.sp,
            fontFamily = ShieldExo2,
            textAlign = TextAlign.Center,
        )
    }
}
