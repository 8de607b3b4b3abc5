package club.telvilix.vpn.ui

import android.content.Context
import club.telvilix.vpn.data.VpnPrefs

internal suspend fun applySelectedServer(
    context: Context,
    server: ServerOption,
    vpnState: VpnState,
    appLanguage: AppLanguage
) {
    // The server is saved whatever the VPN state (the caller closes the list).
    VpnPrefs.setSelectedServer(context, server.id)
    // CONNECTING also restarts; otherwise the choice is only saved.
    if (vpnState == VpnState.CONNECTED || vpnState == VpnState.CONNECTING) {
        restartVpnForSettingsChange(
            context,
            pick(appLanguage, "VPN reconnected", "VPN переподключён", "VPN 已重新连接")
        )
    }
}
