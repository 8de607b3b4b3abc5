/*
 * Immutable snapshot of the multipath flags and the per-second download and upload byte rates for
 * Wi-Fi, cellular and both combined.
 */
package club.telvilix.vpn.vpn

data class MultipathRuntimeCounters(
    val enabled: Boolean = false,
    val active: Boolean = false,
    val wifiDownBytesPerSecond: Long = 0,
    val wifiUpBytesPerSecond: Long = 0,
    val cellularDownBytesPerSecond: Long = 0,
    val cellularUpBytesPerSecond: Long = 0,
    val totalDownBytesPerSecond: Long = 0,
    val totalUpBytesPerSecond: Long = 0,
)
