/*
 * Passes the auto-connect flag straight to VpnPrefs.setAutoConnect, callable only within this
 * file.
 */
package club.telvilix.vpn.ui

import android.content.Context
import club.telvilix.vpn.data.VpnPrefs

private suspend fun updateAutoConnect(context: Context, value: Boolean) {
    VpnPrefs.setAutoConnect(context, value)
}
