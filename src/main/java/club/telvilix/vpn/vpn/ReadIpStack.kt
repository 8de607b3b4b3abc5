/*
 * Reads the current IP stack setting as the first value of its preference flow.
 */
package club.telvilix.vpn.vpn

import club.telvilix.vpn.data.VpnPrefs

import kotlinx.coroutines.flow.first

internal suspend fun readIpStack(service: EZclubVpnService): String = VpnPrefs.getIpStack(service).first()
