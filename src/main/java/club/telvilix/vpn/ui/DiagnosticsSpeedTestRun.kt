/*
 * Runs one speed test from a UI coroutine and shows its results in the given state holders. It
 * first resets every displayed result to a placeholder, then calls the other runSpeedTest overload
 * on the IO dispatcher. That call receives the same state objects, so it can update the live
 * speed, the stage and partial results while it measures. After it returns, the samples are
 * formatted into the holders, and the final stage and TestState depend on the mode. Any exception
 * other than cancellation shows a short error in the stage text and sets the state to ERROR.
 */
package club.telvilix.vpn.ui

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import club.telvilix.vpn.data.MlabSpeedTest
import club.telvilix.vpn.vpn.VpnRuntimeSnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSpeedTest(
    locatingServerText: String,
    appLanguage: AppLanguage,
    readyToTestText: String,
    testState: MutableState<TestState>,
    liveSpeedMbps: MutableDoubleState,
    resultDownload: MutableState<String>,
    resultUpload: MutableState<String>,
    resultPing: MutableState<String>,
    resultLoss: MutableState<String>,
    resultJitter: MutableState<String>,
    directDownload: MutableState<String>,
    directUpload: MutableState<String>,
    directPing: MutableState<String>,
    directLoss: MutableState<String>,
    measuredServerName: MutableState<String>,
    currentStage: MutableState<MlabSpeedTest.Stage?>,
    currentPath: MutableState<MlabSpeedTest.Path?>,
    isUploadPhase: MutableState<Boolean>,
    stageText: MutableState<String>,
    testMode: MutableState<MlabSpeedTest.Mode>,
    runtimeSnapshot: State<VpnRuntimeSnapshot>,
    scope: CoroutineScope,
    directText: String
) {
    // All fields are reset before measuring so that values from a previous run are not left on
    // screen during this one.
    testState.value = TestState.TESTING
    liveSpeedMbps.doubleValue = 0.0
    resultDownload.value = readyToTestText
    resultUpload.value = readyToTestText
    resultPing.value = readyToTestText
    resultLoss.value = readyToTestText
    resultJitter.value = readyToTestText
    directDownload.value = readyToTestText
    directUpload.value = readyToTestText
    directPing.value = readyToTestText
    directLoss.value = readyToTestText
    measuredServerName.value = ""
    currentStage.value = MlabSpeedTest.Stage.Locating
    currentPath.value = null
    isUploadPhase.value = false
    stageText.value = locatingServerText

    try {
        // The mode is read once here, so a change to testMode during the run does not affect how
        // the result is finished below.
        val mode = testMode.value
        val result = withContext(Dispatchers.IO) {
            runSpeedTest(
                mode,
                runtimeSnapshot,
                scope,
                directText,
                locatingServerText,
                appLanguage,
                currentPath,
                liveSpeedMbps,
                resultDownload,
                resultUpload,
                resultPing,
                resultLoss,
                resultJitter,
                isUploadPhase,
                measuredServerName,
                stageText,
                currentStage,
            )
        }

        // The VPN sample is preferred. A direct-only result fills the main fields instead, and a
        // result with neither sample goes to the error branch.
        val vpn = result.vpn ?: result.direct ?: throw IllegalStateException("Speed test sample missing")
        // A blank server name leaves whatever the inner run stored, or the empty reset value.
        result.server.takeIf { it.isNotBlank() }?.let { measuredServerName.value = it }

        resultDownload.value = String.format("%.1f", vpn.downloadMbps)
        resultUpload.value = String.format("%.1f", vpn.uploadMbps)
        // A negative ping is shown as "--" instead of a number.
        resultPing.value = if (vpn.pingMs >= 0) vpn.pingMs.toString() else "--"
        resultLoss.value = formatLossDisplayValue(vpn.lossPercent)
        resultJitter.value = formatLatencyDisplayValue(vpn.jitterMs)
        liveSpeedMbps.doubleValue = vpn.downloadMbps
        isUploadPhase.value = false

        // The direct fields change only when a direct sample exists. Otherwise they keep the
        // placeholder set above.
        result.direct?.let { direct ->
            directDownload.value = String.format("%.1f", direct.downloadMbps)
            directUpload.value = String.format("%.1f", direct.uploadMbps)
            directPing.value = if (direct.pingMs >= 0) direct.pingMs.toString() else "--"
            directLoss.value = formatLossDisplayValue(direct.lossPercent)
        }

        if (mode == MlabSpeedTest.Mode.Compare) {
            stageText.value = pick(appLanguage, "Finished", "Готово", "完成")
            currentStage.value = null
            testState.value = TestState.DONE
        } else {
            stageText.value = readyToTestText
            currentStage.value = null
            testState.value = TestState.IDLE
            // A VPN-only run while the tunnel is up switches the next run to compare mode
            if (mode == MlabSpeedTest.Mode.VpnOnly && runtimeSnapshot.value.isRunning) {
                testMode.value = MlabSpeedTest.Mode.Compare
            }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so that the coroutine stops normally instead of the
        // cancellation being shown as a test error.
        if (e is CancellationException) throw e
        val errorTitle = pick(appLanguage, "Error", "Ошибка", "错误")
        // The message is cut to 40 characters, so a 60-character message shows only its first 40.
        val errorDetail = e.message?.take(40) ?: pick(appLanguage, "unknown", "неизвестно", "未知")
        stageText.value = "$errorTitle: $errorDetail"
        currentStage.value = null
        testState.value = TestState.ERROR
    }
}
