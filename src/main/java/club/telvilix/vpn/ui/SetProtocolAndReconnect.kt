/*
 * Saves the protocol string through VpnPrefs. Only when isConnected is true, it then calls
 * restartVpnForSettingsChange with a "reconnected" notice in English, Russian or Chinese, chosen
 * by pick from appLanguage.
 */
package club.telvilix.vpn.ui

import android.content.Context
import club.telvilix.vpn.data.VpnPrefs

internal suspend fun setProtocolAndReconnect(
    context: Context,
    protocol: String,
    isConnected: Boolean,
    appLanguage: AppLanguage
) {
    VpnPrefs.setProtocol(context, protocol)
    if (isConnected) {
        restartVpnForSettingsChange(
            context,
            pick(
                appLanguage,
                "VPN reconnected",
                "VPN переподключён",
                "VPN 已重新连接"
            )
        )
    }
}
