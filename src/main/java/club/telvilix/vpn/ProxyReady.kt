package club.telvilix.vpn

import club.telvilix.vpn.data.SpeedTestRuntime

/**
 * The timeout goes to SpeedTestRuntime unchanged, in milliseconds.
 */
internal suspend fun MainActivity.automationProbeProxyReady(proxyTimeoutMs: Int): Boolean {
    // Checks whether the speed-test proxy answers within the given timeout.
    return SpeedTestRuntime.isProxyReady(proxyTimeoutMs)
}
