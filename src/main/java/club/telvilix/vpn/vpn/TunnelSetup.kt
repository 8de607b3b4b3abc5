package club.telvilix.vpn.vpn

import android.net.Network

/** Everything TunnelController.establish() needs. */
data class TunnelSetup(
    val sessionName: String,
    val mtu: Int,
    val useV4: Boolean,
    val useV6: Boolean,
    val dnsSelection: DnsSelection,
    val excludedIps: List<String>,
    val killSwitch: Boolean,
    val underlyingNetwork: Network?,
    val bypassRu: Boolean,
    val splitMode: String,
    val splitApps: Collection<String>,
)
