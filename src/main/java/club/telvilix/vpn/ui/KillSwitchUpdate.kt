/*
 * Persists the kill switch flag given at construction to VpnPrefs when invoked, passing true or
 * false through unchanged.
 */
package club.telvilix.vpn.ui

import android.content.Context

import club.telvilix.vpn.data.VpnPrefs

class KillSwitchUpdate(private val context: Context, private val enabled: Boolean) {
    suspend operator fun invoke() {
        VpnPrefs.setKillSwitch(context, enabled)
    }
}
