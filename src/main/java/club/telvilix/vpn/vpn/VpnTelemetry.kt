package club.telvilix.vpn.vpn

/** Live tunnel statistics. */
data class VpnTelemetry(
    /** Time at which the tunnel connected. */
    val connectedAt: Long = 0L,
    /** Elapsed seconds since [connectedAt]. */
    val durationSeconds: Long = 0L,
    val downBytesPerSecond: Long = 0L,
    val upBytesPerSecond: Long = 0L,
    val totalDownBytes: Long = 0L,
    val totalUpBytes: Long = 0L,
    val ipv4Enabled: Boolean = false,
    val ipv6Enabled: Boolean = false,
    /** DNS provider label and address. */
    val dnsLabel: String = "",
    val dnsServer: String = "",
    val multipathEnabled: Boolean = false,
    val multipathActive: Boolean = false,
    val wifiDownBytesPerSecond: Long = 0L,
    val wifiUpBytesPerSecond: Long = 0L,
    val cellularDownBytesPerSecond: Long = 0L,
    val cellularUpBytesPerSecond: Long = 0L,
    val multipathTotalDownBytesPerSecond: Long = 0L,
    val multipathTotalUpBytesPerSecond: Long = 0L,
)
