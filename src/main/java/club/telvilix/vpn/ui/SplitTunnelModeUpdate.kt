/*
 * Turns the enabled flag given at construction into a split tunnel mode string and saves it in
 * VpnPrefs when invoked.
 */
package club.telvilix.vpn.ui

import android.content.Context

import club.telvilix.vpn.data.VpnPrefs

class SplitTunnelModeUpdate(private val context: Context, private val enabled: Boolean) {
    suspend operator fun invoke() {
        // True becomes "exclude" and false becomes "off", so no other mode is ever written here.
        VpnPrefs.setSplitTunnelMode(context, if (enabled) "exclude" else "off")
    }
}
