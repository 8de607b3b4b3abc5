package club.telvilix.vpn.data

import java.net.InetAddress
import okhttp3.Dns

// Resolves host names through the leased network instead of the default (possibly VPN) one.
internal class LeaseDns(private val lease: Ndt7Client.NetworkLease) : Dns {
    /**
     * Lookup failures surface as UnknownHostException from Network.getAllByName.
     */
    override fun lookup(hostname: String): List<InetAddress> = lease.network.getAllByName(hostname).toList()
}
