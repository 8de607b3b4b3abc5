package club.telvilix.vpn.ui

import android.content.Context

import androidx.compose.runtime.State

/**
 * The message is non-null only when the VPN is CONNECTED. Otherwise applyHomeModePreset receives
 * null.
 */
internal suspend fun applyReconnectPresetFirst(
    context: Context,
    preset: HomeModePreset,
    vpnState: State<VpnState>,
    appLanguage: State<AppLanguage>
) {
    val isConnected = vpnState.value == VpnState.CONNECTED
    val message = if (isConnected) {
        pick(appLanguage.value, "VPN reconnected", "VPN переподключён", "VPN 已重新连接")
    } else null
    // Применяем пресет настроек и уведомляем пользователя о переподключении при необходимости
    applyHomeModePreset(context, preset, message)
}
