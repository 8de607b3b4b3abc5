/*
 * Lays out a two-column row: the left column stacks a Canvas-drawn arc gauge (ticks, track, then a
 * two-layer fill) under a centred speed readout, with an optional stage message below it, and the
 * right column holds three stat pills. The fill colour comes from gaugeHeatColor of the animated
 * speed. The fill length comes from animatedGaugeFraction, while the glow alpha comes from
 * speedToFraction of that same speed. Which pill is marked live depends only on currentStage.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.MlabSpeedTest
import kotlin.math.cos
import kotlin.math.sin

/**
 * Renders the speed gauge beside the download, upload and ping pills. State and MutableState
 * parameters are read during composition or drawing, so their changes show without new arguments.
 */
@Composable
internal fun GaugeColumnContent(
    gaugeBoxWidthDp: Dp,
    gaugeBoxHeightDp: Dp,
    isNight: Boolean,
    gaugeSizeDp: Dp,
    animatedGaugeValue: State<Float>,
    animatedGaugeFraction: Float,
    textMuted: Color,
    isSmallScreen: Boolean,
    gaugeDisplayText: String,
    textMain: Color,
    testState: MutableState<TestState>,
    stageText: MutableState<String>,
    displayDownloadText: String,
    displayUploadText: String,
    pingPillLabel: String,
    currentStage: MutableState<MlabSpeedTest.Stage?>,
    resultPing: MutableState<String>,
) {
    // Top alignment pins the first pill to the top edge of the gauge box rather than centring the
    // pills against the taller left column.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The column is exactly gaugeBoxWidthDp wide, so the stage message under the gauge wraps
        // within the gauge's width.
        Column(
            modifier = Modifier.width(gaugeBoxWidthDp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Box(
                modifier = Modifier
                    .width(gaugeBoxWidthDp)
                    .height(gaugeBoxHeightDp),
                contentAlignment = Alignment.Center
            ) {
                // Both colours depend only on isNight; the tick colour switches base hue as well
                // as alpha between themes.
                val ringTrackColor = Color(0xFF94A3B8).copy(alpha = if (isNight) 0.22f else 0.28f)
                val gaugeTickColor = (if (isNight) Color(0xFF94A3B8) else Color(0xFF0F172A)).copy(
                    alpha = if (isNight) 0.36f else 0.18f
                )
                // Reading the State value here, during composition, recomposes this box on every
                // animation frame, so accentNow always matches the current speed when the Canvas
                // lambda captures it.
                val speedNow = animatedGaugeValue.value
                val accentNow = gaugeHeatColor(speedNow)

                Box(
                    modifier = Modifier.size(gaugeSizeDp),
                    contentAlignment = Alignment.Center
                ) {
                    Canvas(modifier = Modifier.matchParentSize()) {
                        // Angles are in degrees, measured clockwise from the 3 o'clock direction
                        // as drawArc expects. Starting at 46 and sweeping 268 ends at 314, which
                        // leaves a 92 degree opening centred on the right-hand side.
                        val gaugeStart = 46f
                        val gaugeSweep = 268f

                        val ringStroke = 2.6.dp.toPx()
                        val fillStroke = 8.dp.toPx()
                        val fillCoreStroke = 4.4f.dp.toPx()
                        // The 8dp fill stroke is centred on the arc path, so half of it (4dp) plus
                        // a 2dp margin gives a 6dp inset that keeps the thick fill inside the
                        // canvas.
                        val inset = (fillStroke / 2f) + 2.dp.toPx()

                        // Using minDimension keeps the arc circular in a non-square canvas; left
                        // and top then centre that square.
                        val arcSize = size.minDimension - (inset * 2)
                        val left = (size.width - arcSize) / 2f
                        val top = (size.height - arcSize) / 2f
                        val topLeft = Offset(left, top)
                        val arcDimension = Size(arcSize, arcSize)
                        val center = Offset(size.width / 2f, size.height / 2f)
                        val radius = arcSize / 2f
                        // The ticks sit outside the ring. Major ticks start 0.5dp beyond the arc
                        // and minor ones 4dp beyond it, and both end at radius plus 8dp, so major
                        // ticks are 7.5dp long and minor ones 4dp.
                        val outerTickR = radius + 8.dp.toPx()
                        val minorTickInnerR = radius + 4.dp.toPx()
                        val majorTickInnerR = radius + 0.5f.dp.toPx()

                        // Every third tick is a longer, thicker major tick
                        val tickCount = 18
                        // The inclusive range gives 19 ticks over 18 steps of about 14.9 degrees
                        // each. Both ends of the arc get a tick (i = 0 and i = 18), and together
                        // with i = 3, 6, 9, 12, 15 that makes seven major ticks.
                        for (i in 0..tickCount) {
                            val rel = i.toFloat() / tickCount.toFloat()
                            val angle = gaugeStart + rel * gaugeSweep
                            // Adding sin to y works with the canvas's downward y axis, so tick
                            // angles run clockwise just like drawArc.
                            val angleRad = Math.toRadians(angle.toDouble())
                            val majorTick = i % 3 == 0
                            val innerR = if (majorTick) majorTickInnerR else minorTickInnerR
                            val start = Offset(
                                x = center.x + cos(angleRad).toFloat() * innerR,
                                y = center.y + sin(angleRad).toFloat() * innerR
                            )
                            val end = Offset(
                                x = center.x + cos(angleRad).toFloat() * outerTickR,
                                y = center.y + sin(angleRad).toFloat() * outerTickR
                            )
                            // Minor ticks are drawn at 70% of the tick colour's alpha and with a
                            // thinner stroke than major ticks.
                            drawLine(
                                color = gaugeTickColor.copy(
                                    alpha = gaugeTickColor.alpha * if (majorTick) 1f else 0.7f
                                ),
                                start = start,
                                end = end,
                                strokeWidth = (if (majorTick) 1.2f else 0.75f).dp.toPx(),
                                cap = StrokeCap.Round
                            )
                        }

                        // The track is drawn after the ticks, so it sits above their inner ends
                        // where the two overlap.
                        drawArc(
                            color = ringTrackColor,
                            startAngle = gaugeStart,
                            sweepAngle = gaugeSweep,
                            useCenter = false,
                            topLeft = topLeft,
                            size = arcDimension,
                            style = Stroke(width = ringStroke, cap = StrokeCap.Round)
                        )

                        // A zero or negative fraction draws no fill at all, so an idle gauge shows
                        // only the ticks and the track.
                        if (animatedGaugeFraction > 0f) {
                            // This alpha is 0.14 plus a tenth of speedToFraction's result; a
                            // result of 0.5, for example, gives 0.19. It follows the raw speed,
                            // not animatedGaugeFraction.
                            val glowAlpha = 0.14f + (speedToFraction(animatedGaugeValue.value) * 0.10f)
                            // The fill grows from the same start angle as the track; a fraction of
                            // 0.5 sweeps 134 degrees.
                            val fillSweep = gaugeSweep * animatedGaugeFraction
                            // The wide translucent stroke is drawn first as a glow, and the
                            // narrower opaque core drawn next covers its middle; swapping the two
                            // calls would hide the core under the glow.
                            drawArc(
                                color = accentNow.copy(alpha = glowAlpha),
                                startAngle = gaugeStart,
                                sweepAngle = fillSweep,
                                useCenter = false,
                                topLeft = topLeft,
                                size = arcDimension,
                                style = Stroke(width = fillStroke, cap = StrokeCap.Round)
                            )
                            drawArc(
                                color = accentNow,
                                startAngle = gaugeStart,
                                sweepAngle = fillSweep,
                                useCenter = false,
                                topLeft = topLeft,
                                size = arcDimension,
                                style = Stroke(width = fillCoreStroke, cap = StrokeCap.Round)
                            )
                        }
                    }

                    // This text column is the Box's second child, so it is centred on top of the
                    // Canvas inside the gaugeSizeDp box.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(0.dp)
                    ) {
                        Text(
                            text = "SPEED",
                            color = textMuted,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = OrbitronFamily,
                            letterSpacing = 1.7.sp
                        )
                        // Setting lineHeight equal to fontSize keeps the large number tight
                        // between the two small labels, at both screen sizes.
                        Text(
                            text = gaugeDisplayText,
                            color = textMain,
                            fontSize = if (isSmallScreen) 20.sp else 26.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = OrbitronFamily,
                            letterSpacing = (-0.7).sp,
                            lineHeight = if (isSmallScreen) 20.sp else 26.sp
                        )
                        Text(
                            text = "Mbps",
                            color = textMuted,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = Exo2Family,
                            letterSpacing = 0.9.sp
                        )
                    }
                }
            }

            // The message appears only while testing or on error. Red marks an error; appGreen
            // marks progress. The 22dp minimum height keeps a reserved line even when the text is
            // empty.
            if (testState.value == TestState.TESTING || testState.value == TestState.ERROR) {
                Text(
                    text = stageText.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 22.dp)
                        .padding(horizontal = 6.dp),
                    color = if (testState.value == TestState.ERROR) Color(0xFFF87171) else appGreen,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Exo2Family,
                    letterSpacing = 0.2.sp,
                    textAlign = TextAlign.Center
                )
            }
        }

        // weight(1f) gives the pills whatever width is left after the fixed gauge column and the
        // 12dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A pill is live only when currentStage equals its own stage; a null stage leaves both
            // the download and upload pills not live.
            GaugeStatPill(
                label = "DOWNLOAD",
                value = displayDownloadText,
                unit = "Mbps",
                accent = appGreen,
                darkUi = isNight,
                mainText = textMain,
                mutedText = textMuted,
                live = currentStage.value == MlabSpeedTest.Stage.Downloading
            )

            GaugeStatPill(
                label = "UPLOAD",
                value = displayUploadText,
                unit = "Mbps",
                accent = UploadTeal,
                darkUi = isNight,
                mainText = textMain,
                mutedText = textMuted,
                live = currentStage.value == MlabSpeedTest.Stage.Uploading
            )

            // The ping pill is never marked live, and it shows resultPing exactly as stored.
            GaugeStatPill(
                label = pingPillLabel,
                value = resultPing.value,
                unit = "ms",
                accent = LossPurple,
                darkUi = isNight,
                mainText = textMain,
                mutedText = textMuted,
                live = false
            )
        }
    }
}
