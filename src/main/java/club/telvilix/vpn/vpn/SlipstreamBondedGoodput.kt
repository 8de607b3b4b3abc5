/*
 * Exposes the service's bonded goodput measurement, in Mbps, as slipstreamBondedGoodput.
 */
package club.telvilix.vpn.vpn

internal fun EZclubVpnService.slipstreamBondedGoodput(): Double = measureBondedGoodputMbps()
