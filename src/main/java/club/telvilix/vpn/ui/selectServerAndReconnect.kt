package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import club.telvilix.vpn.data.VpnPrefs

internal suspend fun selectServerAndReconnect(
    context: Context,
    server: ServerOption,
    showServerList: MutableState<Boolean>,
    vpnState: State<VpnState>,
    appLanguage: State<AppLanguage>
) {
    // The server is saved and the list closed whatever the VPN state.
    VpnPrefs.setSelectedServer(context, server.id)
    showServerList.value = false
    // CONNECTING also restarts; otherwise the choice is only saved.
    if (vpnState.value == VpnState.CONNECTED || vpnState.value == VpnState.CONNECTING) {
        restartVpnForSettingsChange(
            context,
            pick(appLanguage.value, "VPN reconnected", "VPN переподключён", "VPN 已重新连接")
        )
    }
}
