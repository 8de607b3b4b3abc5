/*
 * Runs a speed test through SpeedTestRuntime and mirrors each progress report into Compose state
 * holders for the UI, returning the runtime's final result once the suspending call completes. The
 * VPN transport is read once, before the test starts. Every progress callback launches a coroutine
 * on the given scope that clears the shown figures when the measured path changes. It then copies
 * valid server, ping, jitter, loss and speed values and sets the stage text and current stage.
 */
package club.telvilix.vpn.ui

import android.util.Log
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import club.telvilix.vpn.data.MlabSpeedTest
import club.telvilix.vpn.data.SpeedTestRuntime
import club.telvilix.vpn.vpn.VpnRuntimeSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun runSpeedTest(
    mode: MlabSpeedTest.Mode,
    runtimeSnapshot: State<VpnRuntimeSnapshot>,
    scope: CoroutineScope,
    directText: String,
    locatingServerText: String,
    appLanguage: AppLanguage,
    currentPath: MutableState<MlabSpeedTest.Path?>,
    liveSpeedMbps: MutableDoubleState,
    resultDownload: MutableState<String>,
    resultUpload: MutableState<String>,
    resultPing: MutableState<String>,
    resultLoss: MutableState<String>,
    resultJitter: MutableState<String>,
    isUploadPhase: MutableState<Boolean>,
    measuredServerName: MutableState<String>,
    stageText: MutableState<String>,
    currentStage: MutableState<MlabSpeedTest.Stage?>,
): MlabSpeedTest.Result {
    // The snapshot is read only here, so transport changes during the test don't reach this run.
    val currentTransport = runtimeSnapshot.value.currentTransport
    return SpeedTestRuntime.run(
        mode = mode,
        vpnTransport = currentTransport,
        onProgress = { progress ->
            scope.launch {
                val pathLabel = if (progress.path == MlabSpeedTest.Path.VPN) "VPN" else directText
                // A new path, such as Direct following VPN in Compare mode, resets every figure to
                // "--" so the previous path's numbers aren't shown for it.
                if (currentPath.value != progress.path) {
                    currentPath.value = progress.path
                    liveSpeedMbps.doubleValue = 0.0
                    resultDownload.value = "--"
                    resultUpload.value = "--"
                    resultPing.value = "--"
                    resultLoss.value = "--"
                    resultJitter.value = "--"
                    isUploadPhase.value = false
                }
                // Blank server names are skipped, keeping the last known name.
                progress.server?.takeIf { it.isNotBlank() }?.let {
                    measuredServerName.value = it
                }
                // Negative ping, jitter and loss values are ignored, so the previous text stays
                // shown.
                progress.pingMs?.takeIf { it >= 0L }?.let {
                    resultPing.value = it.toString()
                }
                progress.jitterMs?.takeIf { it >= 0L }?.let {
                    resultJitter.value = it.toString()
                }
                progress.lossPercent?.takeIf { it >= 0.0 }?.let {
                    resultLoss.value = formatLossDisplayValue(it)
                }
                progress.speedMbps?.let { live ->
                    Log.d(
                        "EZclubVPN",
                        "UI_PROGRESS: path=${progress.path} stage=${progress.stage} speed=${
                            "%.1f".format(
                                live
                            )
                        }"
                    )
                    liveSpeedMbps.doubleValue = live
                    // The speed is formatted to one decimal in the default locale, so 94.267
                    // becomes "94.3". Only the Downloading and Uploading stages store it as a
                    // result.
                    val rounded = "%.1f".format(live)
                    when (progress.stage) {
                        MlabSpeedTest.Stage.Downloading -> resultDownload.value = rounded
                        MlabSpeedTest.Stage.Uploading -> resultUpload.value = rounded
                        else -> Unit
                    }
                }
                // This is true only while uploading, and every other stage clears it.
                isUploadPhase.value = progress.stage == MlabSpeedTest.Stage.Uploading
                stageText.value = when (progress.stage) {
                    MlabSpeedTest.Stage.Locating -> locatingServerText
                    MlabSpeedTest.Stage.Downloading -> "$pathLabel path"
                    MlabSpeedTest.Stage.Uploading -> "$pathLabel path"
                    // In Compare mode a finished VPN pass announces the Direct pass that follows;
                    // otherwise the test is reported as finished.
                    MlabSpeedTest.Stage.Done -> {
                        if (progress.path == MlabSpeedTest.Path.VPN &&
                            mode == MlabSpeedTest.Mode.Compare
                        ) {
                            pick(
                                appLanguage,
                                "VPN done · Direct next",
                                "VPN завершён · дальше Direct",
                                "VPN 已完成 · 接下来直连",
                            )
                        } else {
                            pick(appLanguage, "Finished", "Готово", "完成")
                        }
                    }
                }
                currentStage.value = progress.stage
            }
        },
    )
}
