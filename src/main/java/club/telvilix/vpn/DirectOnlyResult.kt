package club.telvilix.vpn

import club.telvilix.vpn.data.MlabSpeedTest
import club.telvilix.vpn.data.Ndt7Client
import club.telvilix.vpn.data.SpeedTestRuntime

/**
 * Unlike automationRunSpeedTest, the mode is always DirectOnly and no current transport is passed.
 */
internal suspend fun MainActivity.automationMeasureDirectOnly(locateOverride: Ndt7Client.LocateResult?): MlabSpeedTest.Result {
    // ── Direct-only path ──
    // No transport is passed, so the test runs with the runtime's defaults.
    return SpeedTestRuntime.run(MlabSpeedTest.Mode.DirectOnly, locateOverride)
}
