package club.telvilix.vpn

import club.telvilix.vpn.data.MlabSpeedTest
import club.telvilix.vpn.data.Ndt7Client
import club.telvilix.vpn.data.SpeedTestRuntime

/**
 * Unlike speedTestRun, the mode is always DirectOnly and no current transport is passed.
 */
private suspend fun MainActivity.directOnlyResult(locateOverride: Ndt7Client.LocateResult): MlabSpeedTest.Result {
    // ── Direct-only path ──
    // No transport is passed, so the test runs with the runtime's defaults.
    return SpeedTestRuntime.run(MlabSpeedTest.Mode.DirectOnly, locateOverride)
}
