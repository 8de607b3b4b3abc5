package club.telvilix.vpn

import club.telvilix.vpn.data.MlabSpeedTest
import club.telvilix.vpn.data.Ndt7Client
import club.telvilix.vpn.data.SpeedTestRuntime

/**
 * Runs an M-Lab speed test in the given [mode] against [locateOverride],
 * using the activity's current transport.
 */
internal suspend fun MainActivity.automationRunSpeedTest(
    mode: MlabSpeedTest.Mode,
    locateOverride: Ndt7Client.LocateResult?,
): MlabSpeedTest.Result {
    // The transport is fetched on every call, so each run uses whatever currentTransport(true)
    // returns then.
    return SpeedTestRuntime.run(
        mode,
        locateOverride,
        currentTransport(true),
    )
}
