/*
 * Immutable description of one multipath network interface, with its Android Network, handle and
 * estimated RTT and throughput figures.
 */
package club.telvilix.vpn.vpn

import android.net.Network

internal data class MultipathInterface(
    val id: String,
    val label: String,
    val kind: String,
    val network: Network,
    val networkHandle: Long,
    val interfaceName: String?,
    val estimatedRttMs: Int,
    val downstreamKbps: Int,
    val upstreamKbps: Int,
)
