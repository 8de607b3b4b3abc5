/*
 * Exposes the service's tunnel goodput measurement, in Mbps, as slipstreamTunnelGoodput.
 */
package club.telvilix.vpn.vpn

internal fun EZclubVpnService.slipstreamTunnelGoodput(): Double = measureTunnelGoodputMbps()
