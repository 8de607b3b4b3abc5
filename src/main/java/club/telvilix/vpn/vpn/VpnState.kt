/*
 * Models the VPN connection as a closed set of states: Idle, Connecting, Connected with public IP
 * and ping, Disconnecting, and Error carrying a message.
 */
package club.telvilix.vpn.vpn

sealed class VpnState {
    data object Idle : VpnState()
    data class Connecting(
        val protocol: String,
        val transport: String,
        val server: String,
    ) : VpnState()
    data class Connected(
        val protocol: String,
        val transport: String,
        val server: String,
        val publicIp: String,
        val pingMs: Long,
    ) : VpnState()
    data object Disconnecting : VpnState()
    data class Error(val msg: String) : VpnState()
}
