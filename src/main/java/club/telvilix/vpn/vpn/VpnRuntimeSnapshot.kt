/*
 * Holds one published VPN status; the defaults describe an idle, not-running session.
 */
package club.telvilix.vpn.vpn

data class VpnRuntimeSnapshot(
    val state: VpnState = VpnState.Idle,
    val telemetry: VpnTelemetry = VpnTelemetry(),
    val isRunning: Boolean = false,
    val currentTransport: String = "",
    val modeLabel: String = "",
    val updatedAtMs: Long = 0L,
)
