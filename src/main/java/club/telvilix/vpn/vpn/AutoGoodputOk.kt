/*
 * Exposes the service's fetchTunnelGoodput Boolean result under the autoGoodputOk name.
 */
package club.telvilix.vpn.vpn

internal fun EZclubVpnService.autoGoodputOk(): Boolean = fetchTunnelGoodput()
