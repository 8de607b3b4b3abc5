/*
 * Builds the diagnostics screen, which has a mode selector, a speed gauge, a start button, a
 * results list and an exit-IP check. All test state lives in remembered Compose state holders,
 * with "--" marking a figure not yet measured. The button hands every holder to runSpeedTest,
 * which fills them while the composable only reads them back. The gauge animates from
 * liveSpeedMbps on a logarithmic scale, and the rows dim while their value is still "--". The
 * exit-IP lookup runs on the IO dispatcher and writes its answer into a separate holder.
 */
package club.telvilix.vpn.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.MlabSpeedTest
import club.telvilix.vpn.vpn.VpnStateHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.ln

/**
 * Used here for the exit-IP row and its Check button.
 */
internal val UploadTeal = Color(0xFF2DD4BF)
/**
 * Used here for the jitter and loss rows and for the direct ping/loss row.
 */
internal val LossPurple = Color(0xFFA78BFA)

/** Gauge scale: logarithmic, so 1 Mbps and 1 Gbps both stay readable; 1000 Mbps fills the arc. */
internal fun speedToFraction(speedMbps: Float): Float =
    (ln(1f + speedMbps.coerceAtLeast(0f)) / ln(1001f)).coerceIn(0f, 1f)

/** Red when slow, amber in the middle, green when fast. */
internal fun gaugeHeatColor(speedMbps: Float): Color {
    // A fraction of 0.5 is reached where ln(1+s) equals half of ln(1001), so s is about 30.6 Mbps.
    // That makes roughly 31 Mbps the amber midpoint, and 0 and 1000 Mbps the two ends.
    val fraction = speedToFraction(speedMbps)
    // The lower half of the scale blends red to amber, stretched to a full 0..1 blend. For
    // example, fraction 0.25 gives a blend of 0.5, half way to amber.
    return if (fraction < 0.5f) {
        lerp(Color(0xFFF87171), Color(0xFFFBBF24), fraction * 2f)
    } else {
        // The upper half blends amber to green. For example, fraction 0.75 gives (0.75 - 0.5) * 2
        // = 0.5, half way to green.
        lerp(Color(0xFFFBBF24), Color(0xFF34D399), (fraction - 0.5f) * 2f)
    }
}

/** A negative loss means "not measured". */
internal fun formatLossDisplayValue(lossPercent: Double): String =
    if (lossPercent < 0.0) "--" else String.format("%.1f", lossPercent)

/** A negative latency means "not measured". */
internal fun formatLatencyDisplayValue(latencyMs: Long): String =
    if (latencyMs < 0L) "--" else latencyMs.toString()

/**
 * A small rounded tile with two rows: an accent dot with a label, then a large value with its unit
 * aligned to the bottom. While live is true, the background accent rises to 22% opacity, against
 * 10% on a dark UI and 8% on a light one.
 */
@Composable
internal fun GaugeStatPill(
    label: String,
    value: String,
    unit: String,
    accent: Color,
    darkUi: Boolean,
    mainText: Color,
    mutedText: Color,
    live: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                accent.copy(alpha = if (live) 0.22f else if (darkUi) 0.10f else 0.08f),
                RoundedCornerShape(14.dp)
            )
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        // The small bold label keeps to one line, so a long translation is cut rather than making
        // the tile taller.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            Box(Modifier.size(6.dp).background(accent, CircleShape))
            Text(label, color = mutedText, fontSize = 9.sp, fontWeight = FontWeight.Bold, fontFamily = OrbitronFamily, maxLines = 1)
        }
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(value, color = mainText, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = OrbitronFamily)
            // The bottom padding lifts the small unit text toward the baseline of the larger value
            // beside it.
            Text(unit, color = mutedText, fontSize = 9.sp, fontFamily = Exo2Family, modifier = Modifier.padding(bottom = 3.dp))
        }
    }
}

/**
 * One line of the results list: a coloured dot, a title with an optional second line, and the
 * value at the right end. When dimmed is true, the whole row drops to half opacity; the callers
 * use this for figures still at "--".
 */
@Composable
private fun diagnosticsRow(
    title: String,
    label: String,
    value: String,
    color: Color,
    emphasized: Boolean,
    labelColor: Color,
    valueColor: Color,
    dimmed: Boolean,
    modifier: Modifier,
) {
    Row(
        modifier = modifier
            .alpha(if (dimmed) 0.5f else 1f)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(Modifier.size(6.dp).background(color, CircleShape))
        // Weight 1 makes the title column take all the spare width, which pushes the value text to
        // the far right.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = valueColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = Exo2Family)
            // An empty label leaves out the second line, so the row stays a single line high.
            if (label.isNotEmpty()) {
                Text(label, color = labelColor, fontSize = 10.sp, fontFamily = Exo2Family)
            }
        }
        // An emphasized value takes the row's accent colour at 16sp bold, and the others use the
        // plain value colour at 13sp.
        Text(
            value,
            color = if (emphasized) color else valueColor,
            fontSize = if (emphasized) 16.sp else 13.sp,
            fontWeight = if (emphasized) FontWeight.Bold else FontWeight.Medium,
            fontFamily = Exo2Family
        )
    }
}

@Composable
fun DiagnosticsScreen(onOpenSettings: () -> Unit) {
    val appLanguage = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    // Kept as State, so the isRunning reads below recompose the screen whenever the tunnel state
    // changes.
    val runtimeSnapshot = VpnStateHolder.snapshot.collectAsState()
    val isNight = AppColors.isDark
    val textMain = AppColors.textPrimary
    val textMuted = AppColors.textSecondary
    // Screens narrower than 360dp get a 140dp gauge instead of 170dp.
    val isSmallScreen = LocalConfiguration.current.screenWidthDp < 360
    val gaugeSizeDp = if (isSmallScreen) 140.dp else 170.dp

    // readyToTestText is also the first stage caption and is passed to runSpeedTest. directText
    // labels both the mode button and the direct rows.
    val readyToTestText = pick(appLanguage, "Ready", "Готово к тесту", "就绪")
    val locatingServerText = pick(appLanguage, "Locating server…", "Поиск сервера…", "正在查找服务器…")
    val directText = pick(appLanguage, "Direct", "Напрямую", "直连")

    // The holders survive recomposition through remember but are rebuilt if the screen leaves
    // composition. Each one starts at "--" so that the dimming checks below treat it as
    // unmeasured.
    val testState = remember { mutableStateOf(TestState.IDLE) }
    val liveSpeedMbps = remember { mutableDoubleStateOf(0.0) }
    val resultDownload = remember { mutableStateOf("--") }
    val resultUpload = remember { mutableStateOf("--") }
    val resultPing = remember { mutableStateOf("--") }
    val resultLoss = remember { mutableStateOf("--") }
    val resultJitter = remember { mutableStateOf("--") }
    val directDownload = remember { mutableStateOf("--") }
    val directUpload = remember { mutableStateOf("--") }
    val directPing = remember { mutableStateOf("--") }
    val directLoss = remember { mutableStateOf("--") }
    val measuredServerName = remember { mutableStateOf("") }
    val currentStage = remember { mutableStateOf<MlabSpeedTest.Stage?>(null) }
    val currentPath = remember { mutableStateOf<MlabSpeedTest.Path?>(null) }
    val isUploadPhase = remember { mutableStateOf(false) }
    // The caption's first value is captured once, so it keeps the language active at first
    // composition until a run replaces it.
    val stageText = remember { mutableStateOf(readyToTestText) }
    // Without a running tunnel only the direct path can be measured.
    val testMode = remember {
        // Because this runs inside remember, the mode is chosen only at first composition. A later
        // start or stop of the tunnel does not change the selection.
        mutableStateOf(
            if (runtimeSnapshot.value.isRunning) MlabSpeedTest.Mode.VpnOnly else MlabSpeedTest.Mode.DirectOnly
        )
    }
    val exitIp = remember { mutableStateOf("--") }

    // This is kept as State, not delegated, because GaugeColumnContent receives the State itself
    // and the display text reads its value.
    val animatedGaugeValue = animateFloatAsState(liveSpeedMbps.doubleValue.toFloat(), label = "gaugeValue")
    // The fraction is animated on its own, after the log mapping, so the arc moves smoothly in log
    // space rather than following the linear number.
    val animatedGaugeFraction by animateFloatAsState(
        speedToFraction(liveSpeedMbps.doubleValue.toFloat()),
        label = "gaugeFraction"
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                pick(appLanguage, "Diagnostics", "Диагностика", "诊断"),
                modifier = Modifier.weight(1f),
                color = textMain,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = OrbitronFamily
            )
            TextButton(onClick = onOpenSettings) {
                Text(pick(appLanguage, "Settings", "Настройки", "设置"), color = textMuted, fontFamily = Exo2Family)
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(
                MlabSpeedTest.Mode.Compare to pick(appLanguage, "Compare", "Сравнить", "对比"),
                MlabSpeedTest.Mode.VpnOnly to "VPN",
                MlabSpeedTest.Mode.DirectOnly to directText,
            ).forEach { (mode, label) ->
                val selected = testMode.value == mode
                // Disabled while a test runs, so the mode cannot change part way through a
                // measurement.
                TextButton(
                    onClick = { testMode.value = mode },
                    enabled = testState.value != TestState.TESTING,
                    modifier = Modifier.background(
                        if (selected) appGreen.copy(alpha = 0.18f) else Color.Transparent,
                        RoundedCornerShape(12.dp)
                    )
                ) {
                    Text(label, color = if (selected) appGreen else textMuted, fontFamily = Exo2Family)
                }
            }
        }

        // The gauge box is 16dp wider than the gauge. The centre text shows the animated value
        // with one decimal, for example 12.345 → "12.3".
        GaugeColumnContent(
            gaugeBoxWidthDp = gaugeSizeDp + 16.dp,
            gaugeBoxHeightDp = gaugeSizeDp,
            isNight = isNight,
            gaugeSizeDp = gaugeSizeDp,
            animatedGaugeValue = animatedGaugeValue,
            animatedGaugeFraction = animatedGaugeFraction,
            textMuted = textMuted,
            isSmallScreen = isSmallScreen,
            gaugeDisplayText = String.format("%.1f", animatedGaugeValue.value),
            textMain = textMain,
            testState = testState,
            stageText = stageText,
            displayDownloadText = resultDownload.value,
            displayUploadText = resultUpload.value,
            pingPillLabel = "PING",
            currentStage = currentStage,
            resultPing = resultPing,
        )

        // The run is launched in the composition's coroutine scope, so it is cancelled if the
        // screen leaves composition. The button is disabled during TESTING to prevent two
        // overlapping runs writing to the same holders.
        Button(
            onClick = {
                scope.launch {
                    runSpeedTest(
                        locatingServerText, appLanguage, readyToTestText, testState, liveSpeedMbps,
                        resultDownload, resultUpload, resultPing, resultLoss, resultJitter,
                        directDownload, directUpload, directPing, directLoss, measuredServerName,
                        currentStage, currentPath, isUploadPhase, stageText, testMode,
                        runtimeSnapshot, scope, directText
                    )
                }
            },
            enabled = testState.value != TestState.TESTING,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(pick(appLanguage, "Start test", "Начать тест", "开始测试"), fontFamily = Exo2Family)
        }

        Column {
            // While no server name is set, the row shows "--" and is dimmed.
            diagnosticsRow(
                pick(appLanguage, "Server", "Сервер", "服务器"), "M-Lab ndt7",
                measuredServerName.value.ifBlank { "--" }, appGreen, false, textMuted, textMain,
                measuredServerName.value.isBlank(), Modifier.fillMaxWidth()
            )
            diagnosticsRow(
                pick(appLanguage, "Jitter", "Джиттер", "抖动"), "ms", resultJitter.value, LossPurple,
                false, textMuted, textMain, resultJitter.value == "--", Modifier.fillMaxWidth()
            )
            diagnosticsRow(
                pick(appLanguage, "Loss", "Потери", "丢包"), "%", resultLoss.value, LossPurple,
                false, textMuted, textMain, resultLoss.value == "--", Modifier.fillMaxWidth()
            )
            // The direct figures are filled only by a run that measured both paths.
            if (directDownload.value != "--" && directDownload.value != readyToTestText) {
                // Shows the direct download and upload together, for example "85.2 / 40.1",
                // emphasised in the accent colour.
                diagnosticsRow(
                    directText, "↓ / ↑ Mbps", "${directDownload.value} / ${directUpload.value}", appGreen,
                    true, textMuted, textMain, false, Modifier.fillMaxWidth()
                )
                diagnosticsRow(
                    directText, "ping ms · loss %", "${directPing.value} · ${directLoss.value}", LossPurple,
                    false, textMuted, textMain, false, Modifier.fillMaxWidth()
                )
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The value is emphasised as soon as it is anything other than "--", which
                // includes the "…" placeholder and the unavailable text. The row is dimmed while
                // the tunnel is not running.
                diagnosticsRow(
                    pick(appLanguage, "Exit IP", "Внешний IP", "出口 IP"), "VPN", exitIp.value, UploadTeal,
                    exitIp.value != "--", textMuted, textMain, !runtimeSnapshot.value.isRunning,
                    Modifier.weight(1f)
                )
                TextButton(
                    onClick = {
                        scope.launch {
                            // The placeholder appears straight away on the main thread, before the
                            // lookup starts.
                            exitIp.value = "…"
                            // runCatching turns any exception from detectExitIp into null, and a
                            // null result from either path shows the localized unavailable text.
                            // Only the lookup itself moves to the IO dispatcher, and both
                            // assignments stay on the composition's scope.
                            exitIp.value = withContext(Dispatchers.IO) { runCatching { detectExitIp() }.getOrNull() }
                                ?: pick(appLanguage, "unavailable", "недоступен", "不可用")
                        }
                    }
                ) {
                    Text(pick(appLanguage, "Check", "Проверить", "检测"), color = UploadTeal, fontFamily = Exo2Family)
                }
            }
        }
    }
}
