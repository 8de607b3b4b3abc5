/*
 * Exposes the service's fetchTunnelGoodput Boolean result under the slipstreamTunnelOk name.
 */
package club.telvilix.vpn.vpn

internal fun EZclubVpnService.slipstreamTunnelOk(): Boolean = fetchTunnelGoodput()
