/*
 * Connection phases of the VPN tunnel: off, in progress, up.
 */
package club.telvilix.vpn.ui

enum class VpnState { DISCONNECTED, CONNECTING, CONNECTED }
