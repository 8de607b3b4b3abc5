package club.telvilix.vpn.ui

import android.content.Context
import club.telvilix.vpn.data.VpnPrefs

private suspend fun updateAutoConnectWifi(context: Context, value: Boolean) {
    // Only saves the flag; unlike a protocol change, no restart happens here.
    VpnPrefs.setAutoConnectWifi(context, value)
}
