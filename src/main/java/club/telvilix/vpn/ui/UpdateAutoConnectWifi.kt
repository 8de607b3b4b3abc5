package club.telvilix.vpn.ui

import android.content.Context
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.vpn.WifiMonitor

internal suspend fun updateAutoConnectWifi(context: Context, value: Boolean) {
    // Only saves the flag; unlike a protocol change, no restart happens here.
    VpnPrefs.setAutoConnectWifi(context, value)
    // Turning it on starts watching network changes, so an untrusted Wi-Fi starts the VPN.
    if (value) WifiMonitor.register(context)
}
